/*
 * CallbacksHandlingUseCase treats every value except DEFAULT as CUSTOM.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization

/**
 * DEFAULT returns the answer as the activity's result; CUSTOM hands it to the host's callbacks.
 */
enum class GallazaInitializationMethod {
    DEFAULT,
    CUSTOM
}
