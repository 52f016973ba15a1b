/*
 * A base screen with two hooks: releasing the camera, and a back callback that is registered with
 * each new view and dropped with that view's lifecycle.
 */
package app.core.base

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    /**
     * A camera screen releases its camera here when its view closes.
     */
    open fun stopCamera() {
    }

    /**
     * A screen that handles back itself hands its callback over; it joins the activity's back
     * dispatcher for as long as the screen's view lives.
     */
    open fun getBackPressedCallback(): OnBackPressedCallback? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A subclass overriding onViewCreated must call super, or its callback is never
        // registered.
        getBackPressedCallback()?.let {
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it)
        }
    }
}
