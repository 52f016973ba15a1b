package app.cache.store;

import android.content.Context;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface PageStore {
    void saveBytes(@NotNull byte[] content, @NotNull String targetPath);

    void deleteFile(@NotNull String targetPath);

    void copyFile(@NotNull String source, @NotNull File destination);

    @NotNull
    List<byte[]> loadChunks(@NotNull String source);

    void fetchInto(@NotNull CompositeDisposable disposables, @NotNull String cacheName, @NotNull String url, @NotNull Context context);
}
