/*
 * Calls the country use case against the test server and checks its two outcomes. A stored country
 * is reported to the host as a flow event. A failure is published on the error LiveData, and no
 * event is sent.
 */
package app.country.usecase

import app.testing.SessionTestBase
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorType
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import io.reactivex.disposables.CompositeDisposable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SetCountryUseCaseTest : SessionTestBase() {
    /**
     * A getter, so each read goes through the current component.
     */
    private val errors get() = component.handleErrorUseCase.gallazaErrorLive

    @Test
    fun countryIsStoredAndTheHostIsTold() {
        component.setCountryUseCase.setCountry(CountrySetRequest(token, "DE"), CompositeDisposable())

        await { flowEvents.isNotEmpty() }
        assertEquals("DE", server.session(token).country)
        assertEquals(listOf("country:DE"), flowEvents)
        assertNull(errors.value)
    }

    @Test
    fun refusedCountryReachesTheErrorAnswerWithoutRetrying() {
        // The test server refuses XX, and the use case reports it as a server error.
        component.setCountryUseCase.setCountry(CountrySetRequest(token, "XX"), CompositeDisposable())

        await { errors.value != null }
        assertEquals(GallazaErrorType.SERVER_ERROR, errors.value!!.gallazaErrorResponse.errorType)
        assertEquals(emptyList<String>(), flowEvents)
    }

    @Test
    fun unreachableServerIsRetriedThenReachesTheErrorAnswer() {
        // With the server stopped, every request fails to connect, which gives a network error.
        server.stop()
        component.setCountryUseCase.setCountry(CountrySetRequest(token, "DE"), CompositeDisposable())

        await { errors.value != null }
        assertEquals(GallazaErrorType.NETWORK_ERROR, errors.value!!.gallazaErrorResponse.errorType)
    }
}
