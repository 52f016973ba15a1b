/*
 * Zips and then uploads a step, doing each only while the user session is active, and passes the
 * session token to the upload.
 */
package app.background.photos

import app.identification.user.IdentificationUserDetailsService
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackgroundPhotosUploaderImpl(
    override val identificationUserDetailsService: IdentificationUserDetailsService,
    private val backgroundCameraPhotosHolderUseCase: CacheCleaner,
    private val libraryLifecycleDisposable : CompositeDisposable
) : PageSaver {
    private fun uploadStep(step: String) {
        if (identificationUserDetailsService.isSessionActive()) {
            val token = identificationUserDetailsService.gallazaSettings.token
            backgroundCameraPhotosHolderUseCase.uploadPhotos(libraryLifecycleDisposable, token, step)
        }
    }

    private fun zipStep(step: String): Boolean {
        if (identificationUserDetailsService.isSessionActive()) {
            backgroundCameraPhotosHolderUseCase.zipPhotos(step)
        }

        return true
    }

    override suspend fun storePage(step: String) {
        // Zipping runs on the IO dispatcher and must finish before the upload starts, because the
        // upload reads the archive saved for the step.
        withContext(Dispatchers.IO) {
            zipStep(step)
        }

        uploadStep(step)
    }
}
