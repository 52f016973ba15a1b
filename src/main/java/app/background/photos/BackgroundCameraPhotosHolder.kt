/*
 * Stores camera photo bytes per step in a page store and bundles a step's stored chunks into an
 * archive through the file assembler. The archive is saved back under that step, and uploading is
 * handed to the store with the step as the upload key. A step's photos must be added and zipped
 * before its upload has an archive to send.
 */
package app.background.photos

import android.content.Context
import app.cache.store.PageStore
import io.reactivex.disposables.CompositeDisposable

class BackgroundCameraPhotosHolder(
    private val backgroundPhotosZippingUseCase: FileAssembler,
    private val backgroundUploadingRepository: PageStore,
    private val applicationContext: Context
) : CacheCleaner {
    override fun addPhoto(photo: ByteArray, step: String) {
        backgroundUploadingRepository.saveBytes(photo, step)
    }

    override fun clearPhotos(step: String) {
        backgroundUploadingRepository.deletePhotos(step)
    }

    override fun zipPhotos(step: String) {
        // When no chunks are stored for the step, no archive is built or saved.
        if (backgroundUploadingRepository.loadChunks(step).isNotEmpty()) {
            val file = backgroundPhotosZippingUseCase.assembleFile(
                backgroundUploadingRepository.loadChunks(step),
                step,
                applicationContext
            )

            backgroundUploadingRepository.saveZip(
                step,
                file
            )
        }
    }

    override fun uploadPhotos(
        libraryLifecycleDisposable: CompositeDisposable,
        token: String,
        key: String
    ) {
        backgroundUploadingRepository.uploadZip(
            libraryLifecycleDisposable,
            token,
            key,
            applicationContext
        )
    }
}
