package com.gallaza.gallazaSdk.camerasession.domain.model.event

enum class HandleBackActionFromCameraSessionEnum {
    GO_BACK_TO_PREVIOUS_SCREEN,
    CLOSE_CAMERA_SESSION
}
