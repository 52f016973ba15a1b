package app.background.photos;

import io.reactivex.disposables.CompositeDisposable;

import org.jetbrains.annotations.NotNull;

/**
 * Cleanup operations for per-scan cached data and its pending requests, keyed by scan ID.
 */
public interface CacheCleaner {
    void addPhoto(@NotNull byte[] photo, @NotNull String step);

    void clearPhotos(@NotNull String step);

    void clearCache(@NotNull String scanID);

    void disposeRequests(@NotNull CompositeDisposable compositeDisposable, @NotNull String scanID, @NotNull String suffix);
}
