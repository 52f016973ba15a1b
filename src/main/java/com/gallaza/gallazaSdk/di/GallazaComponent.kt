/*
 * Builds the SDK's object graph eagerly, in property order, when constructed. There is one
 * Retrofit ApiService aimed at the settings' API URL, shared error handling and logging, and one
 * presenter that the country, document-type, liveness and background-upload services all report
 * to. Kotlin initialises properties from top to bottom, so a property can only use those declared
 * above it, and the presenter must come before everything that takes it. A single
 * CompositeDisposable is handed to the presenter, the liveness uploader and the background
 * uploader.
 */
package com.gallaza.gallazaSdk.di

import android.content.Context
import app.background.datasource.BackgroundUploadingDataSource
import app.background.photos.BackgroundCameraPhotosHolder
import app.background.photos.BackgroundPhotosUploaderImpl
import app.background.photos.BackgroundPhotosZipper
import app.background.upload.BackgroundUploadingRepositoryImpl
import app.country.usecase.SetCountryUseCase
import app.errors.usecase.HandleErrorUseCase
import app.identification.session.IdentificationFlowPresenter
import app.identification.user.IdentificationUserDetailsService
import app.identify.liveness.upload.LivenessUploader
import app.logging.SessionLogger
import app.network.ApiService
import app.results.manager.IdentificationResultsManager
import app.results.photos.StoreUploadedPhotosStateUseCase
import app.results.processing.CheckingIdentificationResultsUseCase
import app.results.processing.StartProcessingIdentificationUseCase
import app.results.processing.callbacks.CallbacksHandlingUseCase
import app.results.processing.status.StoreIdentificationCallbackStatus
import app.results.processing.status.UpdateIdentificationStatusAutoAfterResultsUseCase
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.utils.RxJavaUtils
import documenttype.upload.DocumentTypeUploadUseCase
import io.reactivex.disposables.CompositeDisposable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one place that creates the SDK's services for a session's settings and joins them; the
 * presenter is the SessionView that every use case gets.
 */
class GallazaComponent(val gallazaSettings: GallazaSettings, context: Context) {
    /**
     * Shared by the presenter, LivenessUploader and BackgroundPhotosUploaderImpl; the presenter's
     * two other disposables are fresh and belong to it alone.
     */
    val libraryLifecycleDisposable = CompositeDisposable()
    /**
     * The single scheduler source given to the presenter and to every use case below.
     */
    val rxJavaUtils = RxJavaUtils()

    /**
     * Built once per component. Gson converts the JSON bodies, and the RxJava2 adapter lets
     * ApiService methods return Rx types. Retrofit requires a base URL that has a path to end in
     * '/', and otherwise throws during construction.
     */
    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(gallazaSettings.apiUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(ApiService::class.java)

    val handleErrorUseCase = HandleErrorUseCase()
    val sessionLogger = SessionLogger()
    val identificationUserDetailsService = IdentificationUserDetailsService(gallazaSettings)
    val storeUploadedPhotosStateUseCase = StoreUploadedPhotosStateUseCase()
    /**
     * One callback-status store shared by the callbacks use case, the results checker and the
     * auto-status updater, so all three work on the same instance.
     */
    val storeIdentificationCallbackStatus = StoreIdentificationCallbackStatus()
    val callbacksHandlingUseCase = CallbacksHandlingUseCase(gallazaSettings, storeIdentificationCallbackStatus)

    /**
     * Arguments are positional and must follow the presenter's constructor order. Of these use
     * cases, only the results checker receives the session token directly from the settings.
     */
    val presenter = IdentificationFlowPresenter(
        libraryLifecycleDisposable,
        CompositeDisposable(),
        CompositeDisposable(),
        identificationUserDetailsService,
        storeUploadedPhotosStateUseCase,
        StartProcessingIdentificationUseCase(apiService),
        CheckingIdentificationResultsUseCase(
            apiService, gallazaSettings.token, storeIdentificationCallbackStatus, handleErrorUseCase, rxJavaUtils
        ),
        IdentificationResultsManager(),
        handleErrorUseCase,
        rxJavaUtils,
        sessionLogger,
        callbacksHandlingUseCase,
        UpdateIdentificationStatusAutoAfterResultsUseCase(storeIdentificationCallbackStatus)
    )

    /**
     * These three all report to the same presenter and share the one error handler and scheduler
     * source.
     */
    val setCountryUseCase = SetCountryUseCase(apiService, handleErrorUseCase, presenter, rxJavaUtils)
    val documentTypeUploadUseCase = DocumentTypeUploadUseCase(apiService, handleErrorUseCase, presenter, rxJavaUtils)
    val livenessUploader = LivenessUploader(
        presenter, storeUploadedPhotosStateUseCase, handleErrorUseCase, libraryLifecycleDisposable, rxJavaUtils, apiService
    )

    /**
     * Combines a photo zipper with an uploading repository that reports to the presenter. The
     * holder gets the application context, while the data source gets the context as passed in.
     */
    val recordIdentificationUseCase = BackgroundCameraPhotosHolder(
        BackgroundPhotosZipper(),
        BackgroundUploadingRepositoryImpl(
            presenter, BackgroundUploadingDataSource(context), apiService, rxJavaUtils
        ),
        context.applicationContext
    )
    /**
     * Declared last because it needs the holder above and the user details service; it also shares
     * the lifecycle disposable.
     */
    val backgroundPhotosUploader = BackgroundPhotosUploaderImpl(
        identificationUserDetailsService, recordIdentificationUseCase, libraryLifecycleDisposable
    )
}
