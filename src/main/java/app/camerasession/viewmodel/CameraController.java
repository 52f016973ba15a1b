/*
 * As a ViewModel, it lets the screen's CameraX flag and analysis executor outlive configuration
 * changes. The screen sets both and reads them back, and nothing here shuts the executor down.
 */
package app.camerasession.viewmodel;

import android.os.Build;

import androidx.lifecycle.ViewModel;

import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType;

import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A camera screen's choice of camera library and the state of its CameraX session.
 */
public class CameraController extends ViewModel {
    /** CameraX's AspectRatio.RATIO_4_3 and RATIO_16_9. */
    private static final int RATIO_4_3 = 0;
    private static final int RATIO_16_9 = 1;

    private boolean cameraXEnabled;

    @Nullable
    private ExecutorService analysisExecutor;

    public boolean isCameraXEnabled() {
        return cameraXEnabled;
    }

    public void setCameraXEnabled(boolean cameraXEnabled) {
        this.cameraXEnabled = cameraXEnabled;
    }

    @Nullable
    public ExecutorService getAnalysisExecutor() {
        return analysisExecutor;
    }

    public void setAnalysisExecutor(@Nullable ExecutorService analysisExecutor) {
        this.analysisExecutor = analysisExecutor;
    }

    @NotNull
    public CameraXPhotoTakingType getPhotoTakingType() {
        // Fixed: the stored state does not change it.
        return CameraXPhotoTakingType.IMAGE_CAPTURE;
    }

    public boolean isCameraXAvailable() {
        // True on API 21 or newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The CameraX aspect ratio nearest to the screen's.
     */
    public int calculateAspectRatio(int width, int height) {
        // Long side over short side, so orientation does not matter. 1080 by 1920 gives 1.78,
        // nearest 16:9, and 1200 by 1600 gives 1.33, which is 4:3; a tie goes to 4:3.
        double ratio = (double) Math.max(width, height) / Math.min(width, height);
        return Math.abs(ratio - 4.0 / 3.0) <= Math.abs(ratio - 16.0 / 9.0) ? RATIO_4_3 : RATIO_16_9;
    }
}
