// Stand-in for the liveness module's result type; the module is the maker's separate library and is not available here.
package com.gallaza.idenfyliveness

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()

    data class Error(val exception: Exception) : Result<Nothing>()
}
