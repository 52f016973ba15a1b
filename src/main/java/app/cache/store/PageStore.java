/*
 * Declares storage keyed by a step string: saving photo bytes, deleting them, saving a zip File,
 * loading stored byte chunks as a list, and uploading with a token, Context and
 * CompositeDisposable.
 */
package app.cache.store;

import android.content.Context;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface PageStore {
    void saveBytes(@NotNull byte[] photo, @NotNull String step);

    void deletePhotos(@NotNull String step);

    void saveZip(@NotNull String step, @NotNull File zipFile);

    @NotNull
    List<byte[]> loadChunks(@NotNull String step);

    void uploadZip(@NotNull CompositeDisposable disposable, @NotNull String token, @NotNull String step, @NotNull Context context);
}
