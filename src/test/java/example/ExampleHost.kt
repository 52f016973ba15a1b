/*
 * Unlike the other tests, it builds its own HostActivity, so receiveResult can hand the SDK's
 * result back to onActivityResult at the end. walk goes through agreement, country choice,
 * document type, the two document sides and the face step, calling show after each action. show
 * settles first, so each picture is drawn once the screen has reacted. Native graphics mode lets
 * the view tree draw into real bitmaps.
 */
package example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.testing.ScreenTestBase
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallazaSdk.R
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The example host: an activity that starts the SDK through GallazaController, walked through the
 * SDK's screens by clicks against the backend stand-in. It prints each screen's title and what the
 * host receives, and saves a picture of each screen under target/example/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost : ScreenTestBase() {

    /**
     * A minimal host: settings is lateinit, so it must be set before startIdentification.
     */
    class HostActivity : Activity() {
        lateinit var settings: GallazaSettings

        fun startIdentification() {
            // Robolectric records this launch rather than starting the SDK, so walk replays the
            // intent itself.
            GallazaController.getInstance().initializeGallazaSDKFromActivity(this, 1, settings)
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Joins each extra as key=value; with no intent or no extras the whole answer is null.
            val answer = data?.extras?.keySet()?.joinToString { "$it=${data.extras!!.get(it)}" }
            println("host received: result code $resultCode, $answer")
        }
    }

    /**
     * Counts screens so each picture gets its own file, starting at screen-1.png.
     */
    private var shot = 0

    private fun show(what: String) {
        settle()
        val title = sdk.getToolbarTitle()?.text
        println("screen ${++shot}: $what - \"$title\"")
        val root = sdk.window.decorView
        // The bitmap is sized from the decor view, so the window must be laid out; a zero width
        // makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A showing dialog has its own window, so it is drawn centred over the screen. With
        // integer halves, a 1080 by 1920 screen and a 900 by 600 dialog put its corner at 90, 660.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            val canvas = Canvas(bitmap)
            canvas.translate(((root.width - dialog.width) / 2).toFloat(), ((root.height - dialog.height) / 2).toFloat())
            dialog.draw(canvas)
        }
        // The path is relative to the working directory; mkdirs creates target/example on first
        // use.
        val file = File("target/example/screen-$shot.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun walk() {
        val hostController = Robolectric.buildActivity(HostActivity::class.java).setup()
        // settings() needs the server that startServer set up before walk ran.
        val hostActivity = hostController.get().apply { settings = settings() }
        host = hostActivity
        hostActivity.startIdentification()
        val started = shadowOf(hostActivity).nextStartedActivityForResult
        // The recorded intent is replayed to build the SDK activity, as startSdk does.
        sdk = Robolectric.buildActivity(GallazaMainActivity::class.java, started.intent).setup().get()
        await { shownScreen() != null }
        show("initial agreement")

        click(R.id.countries_button_selection)
        show("country choice")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        click(R.id.checkBox)
        click(R.id.checkBox2)
        show("agreed, ${sdk.findViewById<TextView>(R.id.countries_selection_country).text} chosen")
        click(R.id.submitButton)
        show("document types")

        // Granted before the camera opens, so no permission request interrupts the walk.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val documentTypes = sdk.findViewById<RecyclerView>(R.id.gallaza_recyclerview_document_types)
        // The first listed type, whose flow here has a front and a back side followed by a face
        // step.
        documentTypes.getChildAt(0).performClick()
        settle()
        for (side in listOf("front", "back")) {
            show("$side side: ${sdk.findViewById<TextView>(R.id.document_overlay_title).text}")
            click(R.id.takePictureButton)
            await { sdk.viewModel.previewLive.value == true }
            show("$side side taken")
            click(R.id.gallaza_button_camera_next)
            settle()
        }
        show("face: instruction")
        click(R.id.gallaza_button_instructions_read)
        click(R.id.takePictureButton)
        await { sdk.viewModel.previewLive.value == true }
        show("face taken")
        click(R.id.gallaza_button_camera_next)
        await { sdk.isFinishing }
        val session = server.session(token)
        println("server holds: country ${session.country}, document ${session.documentType}, photos ${session.photos.keys}")
        // Delivers the SDK's result code and intent to the host's onActivityResult, which prints
        // them.
        shadowOf(hostActivity).receiveResult(started.intent, resultCode, resultIntent)
    }
}
