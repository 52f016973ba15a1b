// Stand-in for Fotoapparat's io.fotoapparat.result.WhenDoneListener, used because Fotoapparat is not available here.
package io.fotoapparat.result

interface WhenDoneListener<T> {
    fun whenDone(it: T?)
}
