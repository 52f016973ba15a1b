/*
 * Sets up the liveness module for the session token that GallazaController holds, and publishes
 * the module's answer through livenessResult.
 */
package app.face.liveness

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.idenfyliveness.IdenfyLiveness
import com.gallaza.idenfyliveness.Result

/**
 * Prepares the liveness module for the session: true once a liveness session can start.
 */
class FaceLivenessViewModel : ViewModel() {
    val livenessResult = MutableLiveData<Result<Pair<Boolean, String>>>()

    init {
        // Runs as soon as the view model is created, so GallazaController must already hold
        // settings. Without the module nothing is set up and livenessResult stays empty.
        startSession(null, false)
    }

    fun startSession(activity: Activity?, restart: Boolean) {
        if (IdenfyLiveness.isModuleAvailable()) {
            IdenfyLiveness.initialize(GallazaController.getInstance().settings.token) { livenessResult.value = it }
        }
    }
}
