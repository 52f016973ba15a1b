/*
 * Tests call startSdk first; it sets host, sdk and controller, which every other helper reads. It
 * has GallazaController launch from a plain activity, takes the intent Robolectric recorded as
 * started for result and builds GallazaMainActivity from it. It then waits on the shared clock
 * until a fragment fills the container or the activity finishes. openCamera, takePhoto and
 * captureStep chain on it to reach and pass camera steps, and resultCode and resultIntent read
 * what the SDK set when it finished.
 */
package app.testing

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallazaSdk.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.io.File

/**
 * Starts the SDK from a host activity as a host does, and reads what the host gets back.
 */
abstract class ScreenTestBase : SessionTestBase() {
    protected lateinit var host: Activity
    protected lateinit var sdk: GallazaMainActivity
    protected lateinit var controller: ActivityController<GallazaMainActivity>

    protected fun startSdk(settings: GallazaSettings = settings()): GallazaMainActivity {
        // The factory keeps the first application it saw; each test has its own.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
        host = Robolectric.setupActivity(Activity::class.java)
        GallazaController.getInstance().initializeGallazaSDKFromActivity(host, HOST_REQUEST, settings)
        // Robolectric records the launch instead of starting the SDK, so the intent is replayed
        // into a controller that tests can also recreate.
        val intent: Intent = shadowOf(host).nextStartedActivityForResult.intent
        controller = Robolectric.buildActivity(GallazaMainActivity::class.java, intent)
        sdk = controller.setup().get()
        // Ends on the first screen or when the SDK finishes early, e.g. when the server cannot be
        // reached.
        await { shownScreen() != null || sdk.isFinishing }
        return sdk
    }

    /** Starts the SDK with a predefined country and opens the camera for the document type. */
    protected fun openCamera(documentType: String, settings: GallazaSettings = settings(), grantCamera: Boolean = true): Fragment {
        // Granted before start so the camera screen finds it held; false leaves the request for
        // the test to answer.
        if (grantCamera) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // With LT predefined, the country screen offers the button clicked next, so no country
        // list is used.
        server.session(token).predefinedCountry = "LT"
        startSdk(settings)
        click(R.id.gallaza_button_issuing_country_selection_predefined_country_start_identification)
        // single throws unless exactly one offered type has this documentType.
        sdk.viewModel.onDocumentTypeSelected(sdk.viewModel.documentTypesLive.value!!.single { it.documentType == documentType })
        settle()
        return shownScreen()!!
    }

    /** Takes the step's photo with the capture button and waits until it shows. */
    protected fun takePhoto(captureButton: Int) {
        // Taps within half a second of the last one are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        click(captureButton)
        await { sdk.viewModel.previewLive.value == true }
    }

    /** Confirms the step's instruction when it asks, takes the photo and goes on. */
    protected fun captureStep(captureButton: Int) {
        val read = sdk.findViewById<View>(R.id.gallaza_button_instructions_read)
        // Not every step shows the instruction button, so it is clicked only when visible.
        if (read.visibility == View.VISIBLE) click(R.id.gallaza_button_instructions_read)
        takePhoto(captureButton)
        click(R.id.gallaza_button_camera_next)
        settle()
    }

    /** An image file, as the gallery hands one back, of the given size and colour. */
    protected fun imageFile(width: Int, height: Int, color: Int = 0xFF808080.toInt()): File =
        File(RuntimeEnvironment.getApplication().cacheDir, "picked-$width-$height.png").apply {
            // The name holds only the size, so calls with equal size write the same file, e.g.
            // picked-100-50.png, whatever the colour.
            outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

    /** The gallery's answer with that image. */
    protected fun galleryPick(width: Int, height: Int): Intent = Intent().setData(Uri.fromFile(imageFile(width, height)))

    protected fun stepTitle(titleView: Int) = sdk.findViewById<TextView>(titleView).text.toString()

    /**
     * Null while the container is empty, which startSdk's wait relies on.
     */
    protected fun shownScreen(): Fragment? = sdk.supportFragmentManager.findFragmentById(R.id.gallaza_fragment_container)

    protected fun click(id: Int) {
        sdk.findViewById<View>(id).performClick()
        // Idling the main looper runs what the click posted before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Both read what the SDK activity passed to setResult.
     */
    protected val resultCode get() = shadowOf(sdk).resultCode
    protected val resultIntent: Intent get() = shadowOf(sdk).resultIntent

    companion object {
        const val HOST_REQUEST = 7
    }
}
