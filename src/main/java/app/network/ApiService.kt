/*
 * Retrofit interface for the identification server, where each call returns an RxJava Single that
 * sends nothing until it is subscribed. StartProcessingIdentificationUseCase calls
 * startProcessing, and CheckingIdentificationResultsUseCase polls getIdentificationResult.
 */
package app.network

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.identificationresults.domain.models.IdentificationProcessingResult
import com.gallaza.idenfysdk.core.networking.models.PartnerInfo
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.LivenessCheck
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PhotoUploadRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedUrlModel
import com.gallaza.idenfysdk.core.networking.models.requestBodies.S3RequestData
import com.gallaza.idenfysdk.core.networking.models.requestBodies.TokenRequest
import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Url

/**
 * The identification server's API; every call carries the session's token.
 */
interface ApiService {
    /**
     * When the answer is not 2xx, the Single fails with Retrofit's HttpException instead of
     * emitting a value.
     */
    @POST("api/v2/partner-info")
    fun getPartnerInfo(@Body request: TokenRequest): Single<PartnerInfo>

    @POST("api/v2/country")
    fun setCountry(@Body request: CountrySetRequest): Single<ResponseBody>

    @POST("api/v2/document-type")
    fun sendDocumentType(@Body request: DocumentTypeRequest): Single<ResponseBody>

    @POST("api/v2/photo")
    fun uploadPhoto(@Body request: PhotoUploadRequest): Single<ResponseBody>

    @POST("api/v2/liveness")
    fun uploadLiveness(@Body livenessCheck: LivenessCheck): Single<ResponseBody>

    @POST("api/v2/background-upload-url")
    fun getBackgroundUploadUrl(@Body request: S3RequestData): Single<PresignedUrlModel>

    @Multipart
    @POST
    fun streamBackgroundUpload(
        @PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>,
        @Url url: String
    ): Single<Response<ResponseBody>>

    /**
     * Returns the processing answer for the token; nothing is sent until the caller subscribes.
     */
    @POST("api/v2/processing")
    fun startProcessing(@Body request: TokenRequest): Single<IdentificationProcessingResult>

    /**
     * CheckingIdentificationResultsUseCase polls this every two seconds until isFinal holds.
     */
    @POST("api/v2/result")
    fun getIdentificationResult(@Body request: TokenRequest): Single<AuthenticationResultResponseInternal>
}
