/*
 * Uses the system display density, so 10 dp at density 2.75 gives 27 px after truncation.
 */
package com.gallaza.idenfysdk.core.utils.ui

import android.content.res.Resources

object DpToPixelConverter {
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
}
