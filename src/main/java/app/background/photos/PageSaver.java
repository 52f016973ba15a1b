package app.background.photos;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the Java view of a Kotlin suspend function, so the result is either Unit or the
 * coroutine-suspended marker.
 */
public interface PageSaver {
    @Nullable
    Object storePage(@NotNull String scanId, @NotNull Continuation<? super Unit> continuation);
}
