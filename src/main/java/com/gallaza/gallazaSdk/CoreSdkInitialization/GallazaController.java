/*
 * Singleton entry point: the host stores its settings here and starts GallazaMainActivity for a
 * result, while the listener and callback setters forward to the process-wide controllers. The
 * SDK's screens read their settings through getSettings, so initializeGallazaSDKFromActivity must
 * run before those screens.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization;

import android.app.Activity;
import android.content.Intent;

import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The host's way in: it starts the SDK with its settings and receives the answer as the started
 * activity's result (or through its callbacks, with the CUSTOM initialization method).
 */
public class GallazaController {
    /**
     * Three distinct values, so the host can tell these outcomes apart.
     */
    public static final int AUTHENTICATION_RESULT_CODE = 101;
    public static final int ERROR_CODE = 102;
    public static final int USER_EXIT_CODE = 103;

    private static GallazaController instance;

    @Nullable
    private GallazaSettings settings;

    private GallazaController() {
    }

    @NotNull
    public static synchronized GallazaController getInstance() {
        // Created lazily under the class lock, so concurrent first calls share one instance.
        if (instance == null) {
            instance = new GallazaController();
        }
        return instance;
    }

    public GallazaSettings getSettings() {
        // Null until initializeGallazaSDKFromActivity has run.
        return settings;
    }

    public void initializeGallazaSDKFromActivity(@NotNull Activity activity, int requestCode, @NotNull GallazaSettings settings) {
        // Stored before the start so the activity finds the settings when it is created; a later
        // call replaces them.
        this.settings = settings;
        activity.startActivityForResult(new Intent(activity, GallazaMainActivity.class), requestCode);
    }

    public void setUserFlowListener(@Nullable GallazaUserFlowListener listener) {
        GallazaUserFlowController.INSTANCE.setListener(listener);
    }

    public void setCallbacksAfterSDKCloses(@Nullable GallazaCallbacksAfterSDKCloses callbacks) {
        GallazaCallbackControllerAfterSDKCloses.INSTANCE.setCallbacks(callbacks);
    }
}
