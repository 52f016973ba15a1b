/*
 * The modes in which a session is observed: a regular pass, a retake, or analysis.
 */
package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

enum class ObservingIdentificationSessionEnum {
    REGULAR,
    RETAKE,
    ANALYZATION
}
