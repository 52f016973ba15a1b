/*
 * The two back targets that HandleCameraSessionBackActionUseCase chooses between.
 */
package com.gallaza.gallazaSdk.camerasession.domain.model.event

enum class HandleBackActionFromCameraSessionEnum {
    GO_BACK_TO_PREVIOUS_SCREEN,
    BACK_TO_INITIAL_PAGE
}
