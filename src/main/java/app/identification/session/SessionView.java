package app.identification.session;

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps;
import com.gallaza.idenfysdk.core.models.documentTypeData.CombinedStep;
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass;
import com.gallaza.idenfysdk.core.networking.Status;

import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SessionView {
    void setProgress(int i);

    void startCapture();

    void updateStatus(@NotNull String scanId, @NotNull Status status);

    /**
     * Nullable, so callers must check for null before using the result.
     */
    @Nullable
    DocumentTypeClass getDocumentType();

    void resetSession();

    void showRetakeScreen();

    void showProgress();

    void dismissDialog();

    void setDocumentType(@NotNull DocumentTypeClass documentType);

    void showCapture();

    void showStep(@NotNull Object documentType, @NotNull List<? extends CombinedStep> steps, int step, @NotNull String side);


    void showPreview();

    void restartSession();

    void startRetake();

    /**
     * A BehaviorSubject replays its latest value to each new subscriber, so late subscribers still
     * see the current state.
     */
    @NotNull
    BehaviorSubject<Boolean> getUploadSubject();

    void setRetakeSteps(@NotNull RetakeSteps steps);

    void showAnalysis();

    void showReview();

    void finishSession();

    void showDocumentType(@NotNull DocumentTypeClass documentType);


    /**
     * Same replay rule as the upload subject: new subscribers receive the most recent value at
     * once.
     */
    @NotNull
    BehaviorSubject<Boolean> getFrontSubject();

    @NotNull
    BehaviorSubject<Boolean> getBackSubject();

}
