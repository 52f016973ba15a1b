/*
 * Turns the view model's success, error and exit signals into the result this activity returns.
 * observeResults sends each non-null success or error event through handleSuccessEvent or
 * handleErrorEvent. These let only the first event through, using a pending flag held in the view
 * model, then choose between an immediate return and one posted with a delay on successHandler or
 * errorHandler. Each return path reads a table from InitMethodSwitchMap at the ordinal of the
 * initialization method. The value 1 puts the result in an Intent, sets the result code and
 * finishes; in the success and error paths the value 2 hands over to the callbacks use case; any
 * other value does nothing.
 */
package com.gallaza.gallazaSdk.core.ui.view

import android.content.Intent
import android.os.Handler
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.ExitCode
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallazaSdk.R
import sdk.internal.core.logic.mapping.AuthenticationResultMapper
import sdk.internal.core.logic.results.delegates.callbacks.ResultHandlerDelegate
import sdk.internal.core.models.flow.state.FlowState

/**
 * Handles identification results and errors and returns them to the caller.
 */
open class ResultActivity : BaseActivity() {

    /**
     * Being var fields of the companion, these delays are shared by every instance of the activity
     * and outlive any single one.
     */
    companion object {
        // delays in milliseconds before a result is returned asynchronously
        private var successDelayMs: Int = 1200
        private var errorDelayMs: Int = 1000
    }

    /**
     * Kept so onDestroy can cancel the dialog opened by showCloseDialog; it stays null until that
     * dialog is first shown.
     */
    private var closeDialog: AlertDialog? = null
    /**
     * Made with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity, and posted returns run there; it is separate from successHandler, and
     * onDestroy clears both.
     */
    val errorHandler: Handler = Handler()
    /**
     * Converts the internal result into the value stored under ON_AUTHENTICATION_RESULT, in both
     * the immediate and the delayed success path.
     */
    private val resultMapper = AuthenticationResultMapper()
    val successHandler: Handler = Handler()

    val resultHandlerDelegate by lazy { ResultHandlerDelegate(this) }

    /**
     * Null states are skipped. Once one event has set the pending flag, any later success event is
     * dropped. A later error event is dropped too, unless a saved response exists.
     */
    fun observeResults() {
        viewModel.gallazaErrorLive.observe(this, { state ->
            state?.let {
                LoggingHelper.logSDKCallbacks("onErrorEvent:${state.gallazaErrorResponse}")
                handleErrorEvent(it)
            }
        })

        viewModel.authenticationResultLive.observe(this, { state ->
            state?.let {
                LoggingHelper.logSDKCallbacks("onSuccessEvent:${it.identificationStatus}")
                handleSuccessEvent(it)
            }
        })
    }

    fun observeFlowState() {
        // Only the Completed state opens the close dialog; every other state is ignored.
        viewModel.userExitStateLive.observe(this, { state ->
            if (state == FlowState.Completed) {
                showCloseDialog()
            }
        })
    }

    fun observeCloseRequests() {
        // The empty observer only subscribes, which keeps the returned LiveData active while this
        // activity is started; its values are not used here.
        viewModel.observeErrorIdentifiers().observe(this, Observer { })
    }

    fun handleBackPress() {
        val initMethod = viewModel.gallazaSettings.gallazaInitializationMethod
        // A table value of 2 lets the view model handle the exit. Otherwise a response saved
        // earlier is sent as the authentication result, and only when none exists is a plain user
        // exit returned.
        if (InitMethodSwitchMap.initMethodMap[initMethod.ordinal] == 2) {
            viewModel.onUserExit()
        } else {
            val savedResult = viewModel.storeIdentificationCallbackStatus.savedResponse()

            if (savedResult != null) {
                viewModel.setAuthenticationResult(savedResult)
            } else {
                returnUserExit()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        closeDialog?.cancel()
        // A queued result is dropped with this instance; after a configuration change the new
        // instance gets the event again and returns it.
        successHandler.removeCallbacksAndMessages(null)
        errorHandler.removeCallbacksAndMessages(null)
        // On a final destroy the flag is left set, so nothing resets it from here.
        if (isChangingConfigurations) {
            viewModel.setHasPendingAction(false)
        }
    }

    private fun returnUserExit() {
        // Only the value 1 produces a result: ExitCode(1) under ON_USER_EXIT with USER_EXIT_CODE,
        // then finish. Any other value leaves the activity open.
        when (InitMethodSwitchMap.userExitMap[viewModel.gallazaSettings.gallazaInitializationMethod.ordinal]) {
            1 -> {
                val result = Intent()
                result.putExtra("ON_USER_EXIT", ExitCode(1))
                setResult(GallazaController.USER_EXIT_CODE, result)
                finish()
            }
        }
    }

    private fun returnErrorSync(error: GallazaError) {
        LoggingHelper.logSDKCallbacks("handleGallazaErrorEvent: returnSDKErrorCallbackSync")

        // The value 1 returns the error response under ON_ERROR with ERROR_CODE and finishes; 2
        // hands over to the callbacks use case; any other value does nothing.
        when (InitMethodSwitchMap.errorSyncMap[viewModel.gallazaSettings.gallazaInitializationMethod.ordinal]) {
            1 -> {
                val errorResult = error.gallazaErrorResponse

                val result = Intent()
                result.putExtra("ON_ERROR", errorResult)
                setResult(GallazaController.ERROR_CODE, result)
                finish()
            }

            2 -> {
                viewModel.callbacksHandlingUseCase.handleCallbacks()
            }
        }
    }

    private fun returnSuccessSync(result: AuthenticationResultResponseInternal) {
        LoggingHelper.logSDKCallbacks("onSuccessEvent:returnSDKSuccessCallbackSync")

        returnSuccessSyncCustom(result)
    }

    private fun returnSuccessSyncCustom(result: AuthenticationResultResponseInternal) {
        // Works like the delayed success path but runs at once and reads successSyncMap, which can
        // map the same ordinal to a different value.
        when (InitMethodSwitchMap.successSyncMap[viewModel.gallazaSettings.gallazaInitializationMethod.ordinal]) {
            1 -> {
                LoggingHelper.logInfo("gallazaError", "terminatingGallazaSucessWithCustomSettings")
                val startIntent = Intent()
                startIntent.putExtra(
                    "ON_AUTHENTICATION_RESULT",
                    resultMapper.map(result)
                )
                setResult(GallazaController.AUTHENTICATION_RESULT_CODE, startIntent)
                finish()
            }

            2 -> {
                viewModel.callbacksHandlingUseCase.handleCallbacks()
            }
        }
    }

    /**
     * Posts the error callback after a delay.
     *
     * @param error error which tells how to handle the result
     */
    private fun postErrorCallback(error: GallazaError) {
        // The loading state is shown for the wait only when the error asks to end without waiting
        // for a result.
        if (error.terminateWithoutWaitingResult) {
            viewModel.setLoadingVisible(true)
        }

        if (error.seconds != 0) {
            // A non-zero seconds value becomes the delay given to postDelayed. Because it is
            // stored in the companion, it also stays for later errors until another non-zero value
            // arrives. With 0 the previous value is kept, which starts at 1000.
            errorDelayMs = error.seconds
        }

        errorHandler.postDelayed(Runnable {
            LoggingHelper.logSDKCallbacks(
                "handleGallazaErrorEvent: returnSDKErrorCallbackAsync"
            )

            // The table is read when the runnable runs, not when it is posted; if onDestroy runs
            // first, the runnable is removed and never runs.
            when (InitMethodSwitchMap.errorAsyncMap[viewModel.gallazaSettings.gallazaInitializationMethod.ordinal]) {
                1 -> {
                    LoggingHelper.logInfo("gallazaError", "terminatingRegularWay")
                    val errorResult = error.gallazaErrorResponse

                    val startIntent = Intent()
                    startIntent.putExtra("ON_ERROR", errorResult)
                    setResult(GallazaController.ERROR_CODE, startIntent)
                    finish()
                }

                2 -> {
                    viewModel.callbacksHandlingUseCase.handleCallbacks()
                }
            }
        }, errorDelayMs.toLong())
    }

    /**
     * @param result successful identification results
     */
    private fun handleSuccess(result: AuthenticationResultResponseInternal) {
        LoggingHelper.logSDKCallbacks("onSuccessEvent:handleGallazaSuccess")
        // Example: with a verified session and the settings flag on, the result returns at once
        // even if the success view is visible. With the design flag of the view model off and the
        // success view hidden, it also returns at once. In every other case it waits
        // successDelayMs, 1200 ms.
        val sessionState = viewModel.documentSessionState

        // A null session state counts as not verified because of the comparison with true. This
        // flag comes from the settings, while the check below reads the view model's own flag.
        if (sessionState?.okVerified() == true && viewModel.gallazaSettings.isDesignV2FlowEnabled) {
            returnSuccessSync(result)
            return
        }

        val resultsSettings =
            viewModel.gallazaSettings.gallazaIdentificationResultsSettings

        // with the results view hidden the result is returned right away, otherwise after a delay
        val designV2Enabled = viewModel.isDesignV2FlowEnabled
        if (!designV2Enabled) {
            if (designV2Enabled) {
                return
            }
            if (!resultsSettings.isSuccessResultsViewVisible) {
                returnSuccessSync(result)
                return
            }
        }
        queueSuccessCallback(result)
    }

    /**
     * Called only from handleErrorEvent after it has checked that savedResponse() is non-null,
     * which the !! relies on; the error decides only whether loading shows.
     */
    private fun completeWithSavedResult(it: GallazaError) {
        if (viewModel.isDesignV2FlowEnabled) {
            if (it.terminateWithoutWaitingResult) {
                viewModel.setLoadingVisible(true)
            }
        } else {
            // Without the new design, loading is shown only if the error view is visible as well.
            if (viewModel.gallazaSettings.gallazaIdentificationResultsSettings.isErrorResultsViewVisible
                && it.terminateWithoutWaitingResult
            ) {
                viewModel.setLoadingVisible(true)
            }
        }
        LoggingHelper.logInfo("gallazaError", "savedIdentificationResultResponsenotnull")

        viewModel.setAuthenticationResult(
            viewModel.storeIdentificationCallbackStatus.savedResponse()!!
        )
    }

    private fun handleSuccessEvent(result: AuthenticationResultResponseInternal) {
        // Only the first success or error event goes on; the flag lives in the view model and is
        // cleared when the activity is recreated, so the new instance handles the event again.
        if (viewModel.hasPendingActionValue()) {
            LoggingHelper.logSDKCallbacks("handleGallazaSuccessEvent: responseEventOccured")
            return
        }

        // Set before any handling, so an event that arrives during a delay is ignored.
        viewModel.setHasPendingAction(true)

        handleSuccess(result)
    }

    private fun handleErrorEvent(error: GallazaError) {
        // A saved response takes precedence over the error and is checked before the pending flag,
        // so it is used even after another event has set that flag.
        if (viewModel.storeIdentificationCallbackStatus.savedResponse() != null) {
            LoggingHelper.logSDKCallbacks("handleGallazaErrorEvent: savedIdentificationResultResponse!=null")
            completeWithSavedResult(error)
            return
        }

        if (viewModel.hasPendingActionValue()) {
            LoggingHelper.logSDKCallbacks("handleGallazaErrorEvent: responseEventOccured is occured")
            return
        }

        viewModel.setHasPendingAction(true)

        handleError(error)
    }

    /**
     * Queues the delayed success callback.
     */
    private fun queueSuccessCallback(result: AuthenticationResultResponseInternal) {
        // Only forwards to postSuccessCallback.
        postSuccessCallback(result)
    }

    /**
     * Posts the success callback after a delay.
     */
    private fun postSuccessCallback(result: AuthenticationResultResponseInternal) {
        // No code here changes successDelayMs, so this wait is always 1200 ms.
        successHandler.postDelayed(Runnable {
            LoggingHelper.logSDKCallbacks(
                "onSuccessEvent:returnSDKSuccessCallbackAsync"
            )

            when (InitMethodSwitchMap.successAsyncMap[viewModel.gallazaSettings.gallazaInitializationMethod.ordinal]) {
                1 -> {
                    LoggingHelper.logInfo("gallazaError", "terminatingGallazaSucessWithRegularSettings")

                    val startIntent = Intent()
                    startIntent.putExtra(
                        "ON_AUTHENTICATION_RESULT",
                        resultMapper.map(result)
                    )
                    setResult(GallazaController.AUTHENTICATION_RESULT_CODE, startIntent)
                    finish()
                }

                2 -> {
                    viewModel.callbacksHandlingUseCase.handleCallbacks()
                }
            }
        }, successDelayMs.toLong())
    }

    private fun handleError(error: GallazaError) {
        LoggingHelper.logSDKCallbacks("handleGallazaErrorEvent: handleGallazaError")

        viewModel.documentSessionState?.apply {
            // Skipped when the session state is null. With a verified session, the identification
            // results service decides whether this error returns at once; an unverified session
            // goes on to the checks below.
            if (if (!this.okVerified()) false else viewModel.identificationResultsService.shouldReturnError(
                    error.gallazaErrorResponse
                )
            ) {
                returnErrorSync(error)
                return
            }
        }

        val resultsSettings =
            viewModel.gallazaSettings.gallazaIdentificationResultsSettings

        // with the results view hidden the error is returned right away, otherwise after a delay
        val designV2Enabled = viewModel.isDesignV2FlowEnabled
        // Without the new design and with the error view hidden, the error returns at once.
        // Otherwise postErrorCallback delays it.
        if (!designV2Enabled) {
            if (designV2Enabled) {
                return
            }
            if (!resultsSettings.isErrorResultsViewVisible) {
                returnErrorSync(error)
                return
            }
        }
        postErrorCallback(error)
    }

    private fun showCloseDialog() {
        val dialogBuilder =
            AlertDialog.Builder(this, R.style.GallazaStyleAlertDialog)
        val dialogView =
            layoutInflater.inflate(
                R.layout.gallaza_dialog_identification_session_on_close_sdk_user_action_v2,
                null
            )

        dialogBuilder.setView(dialogView)

        closeDialog = dialogBuilder.create()

        // Not cancelable, so back presses and outside touches do not close it; the builder adds no
        // buttons, only the inflated view.
        closeDialog?.setCancelable(false)
        closeDialog?.show()
    }
}
