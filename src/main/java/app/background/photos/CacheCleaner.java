package app.background.photos;

import io.reactivex.disposables.CompositeDisposable;

import org.jetbrains.annotations.NotNull;

/**
 * A step's recorded photos: kept, dropped, zipped and uploaded, keyed by step.
 */
public interface CacheCleaner {
    void addPhoto(@NotNull byte[] photo, @NotNull String step);

    void clearPhotos(@NotNull String step);

    void zipPhotos(@NotNull String step);

    void uploadPhotos(@NotNull CompositeDisposable compositeDisposable, @NotNull String token, @NotNull String step);
}
