/*
 * Identity helper that returns its argument unchanged, so a statement-style `when` can be wrapped.
 */
package com.gallaza.gallazaSdk.core.utils

object ExhaustiveUtils {
    /**
     * Taking a `when` as a value makes the compiler require every case.
     */
    fun <T> exhaustive(value: T): T = value
}
