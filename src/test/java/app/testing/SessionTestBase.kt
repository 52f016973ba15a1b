/*
 * Per test it starts a BackendStub, points RxJava's computation scheduler at clock and records
 * every user-flow event in flowEvents. Afterwards it clears the listener, stops the server and
 * resets RxJava. await and settle both move time with step: 100 ms on the main looper, one second
 * on clock and a 10 ms real pause. component is built lazily from settings, so it can only be used
 * once startServer has set server.
 */
package app.testing

import android.os.Looper
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowListener
import com.gallaza.gallazaSdk.di.GallazaComponent
import com.gallaza.idenfysdk.core.models.documentTypeData.CombinedStep
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.networking.models.requestBodies.TokenRequest
import com.gallaza.stub.BackendStub
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * Runs the SDK's own joining against the backend stand-in; retry and polling delays run on a test
 * clock that [await] moves on.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SessionTestBase {
    protected val token = "session-token-1"
    protected val clock = TestScheduler()
    protected lateinit var server: BackendStub
    protected val component by lazy { GallazaComponent(settings(), RuntimeEnvironment.getApplication()) }
    protected val flowEvents = mutableListOf<String>()

    /**
     * Reads server, so calling it before startServer throws for the uninitialized lateinit.
     */
    protected fun settings() = GallazaSettings(token, server.baseUrl())

    /** A photo as the camera gives one: a real JPEG, large enough for the server's checks. */
    protected val photo: ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    @Before
    fun startServer() {
        // Delays scheduled on the computation scheduler, such as retries and polling, now wait on
        // clock instead of real time.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        server = BackendStub.start()
        // The listener is static, so stopServer clears it to keep one test's events out of the
        // next.
        GallazaUserFlowController.listener = object : GallazaUserFlowListener {
            override fun onIssuingCountrySelected(country: String) { flowEvents += "country:$country" }
            override fun onDocumentSelected(documentType: String) { flowEvents += "document:$documentType" }
            override fun onPhotosUploaded(uploaded: Boolean) { flowEvents += "photos" }
            override fun onProcessingStarted(started: Boolean) { flowEvents += "processing" }
        }
    }

    @After
    fun stopServer() {
        GallazaUserFlowController.listener = null
        server.stop()
        RxJavaPlugins.reset()
    }

    /** Loads the partner's answer, which makes the session active. */
    protected fun loadPartnerInfo() {
        // blockingGet waits for the reply and throws if the call fails.
        component.identificationUserDetailsService.partnerInfo =
            component.apiService.getPartnerInfo(TokenRequest(token)).blockingGet()
    }

    protected fun documentType(name: String) =
        DocumentTypeClass(name, server.session(token).documentTypes.getValue(name).map { CombinedStep.Basic(it) })

    protected fun await(condition: () -> Boolean) {
        // 400 steps allow 40 s of looper time and 400 s on clock before the test fails.
        repeat(400) {
            if (condition()) return
            step()
        }
        fail("condition not met")
    }

    /** Lets whatever is under way finish. */
    protected fun settle() = repeat(30) { step() }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        // The real pause gives work on other threads, such as the server's, time to run.
        Thread.sleep(10)
    }
}
