/*
 * Sorts a failure into a server, network or unknown error by its type and posts it, with the
 * throwable's message, for observers to handle.
 */
package app.errors.usecase

import androidx.lifecycle.MutableLiveData
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorType
import retrofit2.HttpException
import java.io.IOException

/**
 * Turns a failure into the session's error answer, which the SDK's activity returns to the host.
 */
class HandleErrorUseCase {
    val gallazaErrorLive = MutableLiveData<GallazaError>()

    fun handleError(throwable: Throwable) {
        val type = when (throwable) {
            is HttpException -> GallazaErrorType.SERVER_ERROR
            is IOException -> GallazaErrorType.NETWORK_ERROR
            else -> GallazaErrorType.UNKNOWN_ERROR
        }
        // postValue lets callers on any thread report. Errors posted before the main thread runs
        // deliver only the last one.
        gallazaErrorLive.postValue(GallazaError(GallazaErrorResponse(type, throwable.message)))
    }
}
