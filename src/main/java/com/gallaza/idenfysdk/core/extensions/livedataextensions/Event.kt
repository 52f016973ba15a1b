/*
 * The first call returns the content and marks it handled; every later call returns null.
 */
package com.gallaza.idenfysdk.core.extensions.livedataextensions

/**
 * A LiveData value that is acted on once.
 */
class Event<out T>(private val content: T) {
    private var handled = false

    fun getContentIfNotHandled(): T? = if (handled) null else content.also { handled = true }
}
