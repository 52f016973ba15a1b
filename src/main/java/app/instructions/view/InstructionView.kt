/*
 * Binds the read, next and retake buttons to CameraViewModel and follows previewLive to show or
 * hide the captured photo. The lock comes from presenterState's instructions together with
 * viewModel.isInstructionNeeded. While it holds, the instruction replaces the description view's
 * text, and the replaced text waits in hintText until the lock lifts. No text shows until
 * setInformationTextView has supplied the view.
 */
package app.instructions.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import app.camera.viewmodel.CameraViewModel
import app.instructions.viewmodel.CameraPresenterState
import com.gallazaSdk.R

/**
 * The camera screen's overlay: while the step's instruction is unread, it shows in the description
 * view with a button to confirm it (capture stays locked meanwhile); once a photo is taken, it
 * shows the photo with the buttons to go on or retake.
 */
class InstructionView(
    fragmentManager: FragmentManager,
    private val viewModel: CameraViewModel,
    view: View,
    lifecycleOwner: LifecycleOwner,
    private val context: Context,
    private val previewImage: ImageView,
    captureButton: View?,
    cameraChildView: View?,
    backImage: ImageView,
    private val presenterState: CameraPresenterState
) {
    private var instructions: List<Int> = emptyList()
    private var descriptionView: TextView? = null
    /**
     * Text the description view held before an instruction replaced it; it is restored on unlock
     * and cleared by onNextStep.
     */
    private var hintText: CharSequence? = null
    private var locked = false
    private val readButton: View = view.findViewById(R.id.gallaza_button_instructions_read)
    private val nextButton: View = view.findViewById(R.id.gallaza_button_camera_next)
    private val retakeButton: View = view.findViewById(R.id.gallaza_button_camera_retake)

    init {
        readButton.setOnClickListener {
            viewModel.onInstructionRead()
            // Unlocks, and so restores the kept hint, after the view model has recorded the read.
            applyLockState(false, false)
        }
        nextButton.setOnClickListener { viewModel.onNextPressed() }
        retakeButton.setOnClickListener { viewModel.onRetakePressed() }
        viewModel.previewLive.observe(lifecycleOwner) { showPhoto(it == true) }
    }

    private fun showPhoto(shown: Boolean) {
        if (shown) previewImage.setImageBitmap(viewModel.capturedPhoto)
        nextButton.visibility = if (shown) View.VISIBLE else View.GONE
        retakeButton.visibility = if (shown) View.VISIBLE else View.GONE
        readButton.visibility = if (locked && !shown) View.VISIBLE else View.GONE
    }

    fun setInstructions(instructions: List<Int>) {
        this.instructions = instructions
        // applyLockState reloads the list from presenterState and replaces any list set here.
        if (locked) showInstruction()
    }

    /**
     * Locks capture behind the step's instruction while it is needed and unread.
     */
    fun applyLockState(captureLocked: Boolean, showUploadButton: Boolean) {
        val wasLocked = locked
        instructions = presenterState.instructions
        // Locks only when all three conditions hold. An empty instruction list, or an instruction
        // that is not needed, leaves capture free even when captureLocked is true.
        locked = captureLocked && viewModel.isInstructionNeeded && instructions.isNotEmpty()
        readButton.visibility = if (locked && viewModel.previewLive.value != true) View.VISIBLE else View.GONE
        // The hint comes back only on a change from locked to unlocked, so later unlocked calls
        // leave newer text alone.
        if (locked) showInstruction() else if (wasLocked && hintText != null) descriptionView?.text = hintText
    }

    fun setInformationTextView(textView: TextView?) {
        descriptionView = textView
        if (locked) showInstruction()
    }

    private fun showInstruction() {
        val view = descriptionView ?: return
        // Two resource ids, for example, give their two strings on separate lines.
        val instructionText = instructions.joinToString("\n") { context.getString(it) }
        // Saving only text that differs keeps a second call from storing the instruction itself as
        // the hint.
        if (view.text.toString() != instructionText) hintText = view.text
        view.text = instructionText
    }

    fun onNextStep() {
        // Dropping the hint stops it from coming back over the next step's text.
        hintText = null
        showPhoto(false)
    }

    fun onRetake() {
        showPhoto(false)
    }

    fun resume() {
        // Reapplies the current lock with fresh instructions; once unlocked, the view stays
        // unlocked here.
        applyLockState(locked, false)
    }

    fun release() {
        // After this, showInstruction returns early because there is no view to write to.
        descriptionView = null
    }
}
