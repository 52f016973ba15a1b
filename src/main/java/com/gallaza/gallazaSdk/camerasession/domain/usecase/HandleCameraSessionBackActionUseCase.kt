/*
 * Chooses the back target from a lambda that is read on every execute, so if a session becomes a
 * retake session, the next back press gets the new answer.
 */
package com.gallaza.gallazaSdk.camerasession.domain.usecase

import com.gallaza.gallazaSdk.camerasession.domain.model.event.HandleBackActionFromCameraSessionEnum

/**
 * Back from a camera step: to the screen before the camera, or, in a retake session, which has no
 * such screen, to the initial page.
 */
class HandleCameraSessionBackActionUseCase(private val isRetakeSession: () -> Boolean) {
    fun execute(): HandleBackActionFromCameraSessionEnum =
        if (isRetakeSession()) HandleBackActionFromCameraSessionEnum.BACK_TO_INITIAL_PAGE
        else HandleBackActionFromCameraSessionEnum.GO_BACK_TO_PREVIOUS_SCREEN
}
