/*
 * Binds click actions that ignore rapid repeat taps.
 */
package app.common.ui

import android.os.SystemClock
import android.view.View

object ViewClickBinder {
    private const val DEBOUNCE_MS = 500L

    /**
     * A tap runs the action; taps that follow within half a second are dropped.
     */
    fun bindClick(button: View, action: () -> Unit) {
        // Each binding keeps its own time of the last tap that ran, and later taps are measured
        // from it. Taps at 1000, 1300 and 1600 ms run the first and the third.
        var lastClick = 0L
        button.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (lastClick == 0L || now - lastClick >= DEBOUNCE_MS) {
                lastClick = now
                action()
            }
        }
    }
}
