/*
 * Answers questions about the session from the host's settings and from partnerInfo. partnerInfo
 * stays null until something assigns it, and while it is null every answer that depends on the
 * server is false.
 */
package app.identification.user

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.networking.models.PartnerInfo

/**
 * The user's session: its settings and what the server told of it. A session is active once the
 * server has answered for its token.
 */
class IdentificationUserDetailsService(val gallazaSettings: GallazaSettings) {
    var partnerInfo: PartnerInfo? = null

    fun isSessionActive(): Boolean = partnerInfo != null

    /**
     * Comparing with true turns a missing partnerInfo into false.
     */
    fun isBackgroundUploadEnabled(): Boolean = partnerInfo?.recordIdentification == true

    fun isLivenessEnabled(): Boolean = partnerInfo?.zoomLiveliness == true

    /**
     * Comes from the host's isCloseAfterProcessing setting.
     */
    fun shouldCloseAfterProcessing(documentType: DocumentTypeClass): Boolean =
        gallazaSettings.isCloseAfterProcessing
}
