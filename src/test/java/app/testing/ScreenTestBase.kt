package app.testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallazaSdk.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the SDK from a host activity as a host does, and reads what the host gets back.
 */
abstract class ScreenTestBase : SessionTestBase() {
    protected lateinit var host: Activity
    protected lateinit var sdk: GallazaMainActivity

    protected fun startSdk(settings: GallazaSettings = settings()): GallazaMainActivity {
        host = Robolectric.setupActivity(Activity::class.java)
        GallazaController.getInstance().initializeGallazaSDKFromActivity(host, HOST_REQUEST, settings)
        val intent: Intent = shadowOf(host).nextStartedActivityForResult.intent
        sdk = Robolectric.buildActivity(GallazaMainActivity::class.java, intent).setup().get()
        await { shownScreen() != null || sdk.isFinishing }
        return sdk
    }

    protected fun shownScreen(): Fragment? = sdk.supportFragmentManager.findFragmentById(R.id.gallaza_fragment_container)

    protected fun click(id: Int) {
        sdk.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected val resultCode get() = shadowOf(sdk).resultCode
    protected val resultIntent: Intent get() = shadowOf(sdk).resultIntent

    companion object {
        const val HOST_REQUEST = 7
    }
}
