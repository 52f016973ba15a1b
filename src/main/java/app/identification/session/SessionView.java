/*
 * Declares what a session view must offer: starting capture, per-step upload Status, getting and
 * setting the document type, retake handling, resets, restarts and liveness finish.
 */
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
    void onPhotoUploadStarted(int page);

    void startCapture();

    void updateStatus(@NotNull String step, @NotNull Status status);

    @Nullable
    DocumentTypeClass getDocumentType();

    void resetUploadSubject();

    void showRetakeScreen();

    void onDocumentTypeSet();

    void clearUploadStatuses();

    void setDocumentType(@NotNull DocumentTypeClass documentType);

    void resetCountryTrigger();

    /**
     * Receives the response untyped as Object, with the CombinedStep list, a page index and the
     * step name.
     */
    void onPhotoUploaded(@NotNull Object response, @NotNull List<? extends CombinedStep> steps, int page, @NotNull String step);


    void resetDocumentTypeTrigger();

    void restartSession();

    void startRetake();

    /**
     * A BehaviorSubject replays its latest Boolean to each new subscriber, so late observers of
     * this and the other two subjects still get the current flag.
     */
    @NotNull
    BehaviorSubject<Boolean> getUploadSubject();

    void setRetakeSteps(@NotNull RetakeSteps steps);

    void observeAnalyzeTrigger();

    void onCountrySet();

    void finishLiveness();

    void startDocumentSession(@NotNull DocumentTypeClass documentType);


    @NotNull
    BehaviorSubject<Boolean> getStartCaptureSubject();

    @NotNull
    BehaviorSubject<Boolean> getFaceUploadedSubject();

}
