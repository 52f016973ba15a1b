/*
 * Checks that picking a document type opens the camera without telling the server, and that the
 * type is sent only once capture starts. With LT predefined, the list shows ID card then Passport.
 * Clicking Passport switches the screen to CAMERA with no document-type request, and startCapture
 * then sends PASSPORT and fires the flow event.
 */
package documenttype.view

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.camera.viewmodel.CameraViewModel
import app.testing.ScreenTestBase
import com.gallazaSdk.R
import org.junit.Assert.assertEquals
import org.junit.Test

class DocumentTypeFragmentTest : ScreenTestBase() {

    @Test
    fun choosingATypeOpensTheCameraAndSendsTheTypeOnceCaptureStarts() {
        server.session(token).predefinedCountry = "LT"
        startSdk()
        click(R.id.gallaza_button_issuing_country_selection_predefined_country_start_identification)

        val list = sdk.findViewById<RecyclerView>(R.id.gallaza_recyclerview_document_types)
        val names = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("ID card", "Passport"), names)

        list.getChildAt(1).performClick()
        settle()
        assertEquals(CameraViewModel.Screen.CAMERA, sdk.viewModel.screenLive.value)
        assertEquals(0, server.session(token).documentTypeRequests)

        sdk.viewModel.sessionView!!.startCapture()
        await { "document:PASSPORT" in flowEvents }
        assertEquals("PASSPORT", server.session(token).documentType)
    }
}
