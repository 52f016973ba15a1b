// Stand-in for Fotoapparat's io.fotoapparat.result.PendingResult, used because Fotoapparat is not available here.
package io.fotoapparat.result

import android.os.Handler
import android.os.Looper

/** Holds an already known result and hands it over on the main looper. */
class PendingResult<T>(private val result: T?) {
    private val handler = Handler(Looper.getMainLooper())

    fun whenDone(listener: WhenDoneListener<T>) {
        handler.post { listener.whenDone(result) }
    }

    fun whenAvailable(callback: (T?) -> Unit) {
        handler.post { callback(result) }
    }
}
