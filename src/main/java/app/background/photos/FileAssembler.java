/*
 * Declares how to turn a step's list of photo byte arrays, with an Android Context, into one File.
 */
package app.background.photos;

import android.content.Context;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface FileAssembler {
    @NotNull
    File assembleFile(@NotNull List<byte[]> photos, @NotNull String step, @NotNull Context context);
}
