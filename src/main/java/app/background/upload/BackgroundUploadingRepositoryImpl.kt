/*
 * Uploads a step's cached zip archive to a presigned storage URL and records the outcome per step,
 * while passing chunk, archive and photo storage straight through to the data source. An upload
 * first fetches the presigned URL and form fields with the session token, then posts the archive
 * as a multipart form. Either outcome updates the step's status and deletes the cached archive.
 */
package app.background.upload

import android.content.Context
import app.background.datasource.BackgroundUploadingDataSource
import app.cache.store.PageStore
import app.identification.session.SessionView
import app.network.ApiService
import com.gallaza.gallazaSdk.core.utils.RxJavaUtils
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.networking.Status
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedUrlModel
import com.gallaza.idenfysdk.core.networking.models.requestBodies.S3RequestData
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.HttpException
import java.io.File
import java.util.Locale

class BackgroundUploadingRepositoryImpl(
    private val storeIdentificationSessionData: SessionView,
    private val backgroundUploadingDataSource: BackgroundUploadingDataSource,
    private val apiService: ApiService,
    private val rxJavaUtils: RxJavaUtils
) : PageStore {
    private fun deleteCachedZip(context: Context, step: String) {
        // The archive is named by the step uppercased, as the zipper writes it.
        File(context.cacheDir, "${step.uppercase(Locale.getDefault())}.zip").run {
            if (exists()) {
                delete()
            }
        }
    }

    /**
     * Each presigned field becomes a plain-text part, and the zip content type is sent as a field
     * value rather than as the part's media type.
     */
    private fun buildUploadFields(model: PresignedUrlModel): MutableMap<String, RequestBody> {
        return mutableMapOf<String, RequestBody>().apply {
            put("Content-Type", RequestBody.create(MediaType.parse("text/plain"), "application/zip"))
            put("key", RequestBody.create(MediaType.parse("text/plain"), model.fields.key))
            put(
                "AWSAccessKeyId",
                RequestBody.create(MediaType.parse("text/plain"), model.fields.AWSAccessKeyId)
            )
            put(
                "signature",
                RequestBody.create(MediaType.parse("text/plain"), model.fields.signature)
            )
            put("policy", RequestBody.create(MediaType.parse("text/plain"), model.fields.policy))
        }
    }

    override fun uploadZip(
        disposable: CompositeDisposable,
        token: String,
        key: String,
        context: Context
    ) {
        // The archive is looked up once, when the upload is set up, not when the request runs.
        val zipFile = backgroundUploadingDataSource.getZipFile(key)

        // The subscription is added to the caller's disposable, so clearing that disposable
        // cancels a pending upload.
        disposable.add(apiService.getBackgroundUploadUrl(S3RequestData(token, key))
            .subscribeOn(rxJavaUtils.getSchedulersIO())
            .retryWhenError(5, 2L, false)
            .flatMap { presignedUrlModel ->
                val uploadRequestHashMap: MutableMap<String, RequestBody> =
                    buildUploadFields(presignedUrlModel)
                // The file part goes in after the signed fields, which keeps it last in the map's
                // insertion order. A null archive throws here, and Rx routes that to the error
                // handler, which marks the step ERROR.
                uploadRequestHashMap["file"] =
                    RequestBody.create(MediaType.parse("text/plain"), zipFile!!)
                apiService.streamBackgroundUpload(uploadRequestHashMap, presignedUrlModel.url)
                    .subscribeOn(Schedulers.io())
                    .map { response ->
                        if (!response.isSuccessful) {
                            // Turning an unsuccessful response into an error lets the retry below
                            // and the error handler see it.
                            throw HttpException(response)
                        }
                        response
                    }
                    .retryWhenError(
                        5,
                        2L,
                        true
                    )
            }
            .observeOn(rxJavaUtils.getSchedulersMain())
            .subscribe({
                // Status updates and archive cleanup run on the main scheduler.
                storeIdentificationSessionData.updateStatus(key, Status.SUCCESS)
                deleteCachedZip(context, key)
            }, {
                // The archive is deleted on failure too, so either way nothing is left in the
                // cache directory for the step.
                storeIdentificationSessionData.updateStatus(key, Status.ERROR)
                deleteCachedZip(context, key)
            }))
    }

    /**
     * All storage calls below pass through to the data source unchanged.
     */
    override fun loadChunks(key: String): MutableList<ByteArray> = backgroundUploadingDataSource.loadChunks(key)

    override fun saveZip(key: String, zipFile: File) {
        backgroundUploadingDataSource.saveZip(key, zipFile)
    }

    override fun saveBytes(photo: ByteArray, step: String) {
        backgroundUploadingDataSource.saveBytes(photo, step)
    }

    override fun deletePhotos(step: String) {
        backgroundUploadingDataSource.deletePhotos(step)
    }
}
