/*
 * The three states of a network request: loading, success or error.
 */
package com.gallaza.idenfysdk.core.networking

enum class Status {
    LOADING,
    SUCCESS,
    ERROR
}
