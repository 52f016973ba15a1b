// Stand-in for Fotoapparat's io.fotoapparat.view.FocusView, used because Fotoapparat is not available here.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class FocusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
