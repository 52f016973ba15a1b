/*
 * Supplies the IO and Android main-thread schedulers through an instance, so every caller gets
 * them from one injected object.
 */
package com.gallaza.gallazaSdk.core.utils

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RxJavaUtils {
    fun getSchedulersIO(): Scheduler = Schedulers.io()

    fun getSchedulersMain(): Scheduler = AndroidSchedulers.mainThread()
}
