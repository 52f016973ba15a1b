package com.gallaza.gallazaSdk.CoreSdkInitialization

/**
 * What the host starts the SDK with: the session's token, the identification server's address and
 * how the answer returns.
 */
class GallazaSettings(
    val token: String,
    val apiUrl: String,
    val gallazaInitializationMethod: GallazaInitializationMethod = GallazaInitializationMethod.DEFAULT,
    val isCloseAfterProcessing: Boolean = false
)
