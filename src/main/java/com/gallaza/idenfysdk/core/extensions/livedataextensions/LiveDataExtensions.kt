/*
 * Wraps the observer so that it detaches itself on the first change.
 */
package com.gallaza.idenfysdk.core.extensions.livedataextensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Hands the observer the first value and then stops observing.
 */
fun <T> observeOnce(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<T>) {
    liveData.observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            // Removed before delivering, so a value set from inside the observer does not reach it
            // again.
            liveData.removeObserver(this)
            observer.onChanged(value)
        }
    })
}
