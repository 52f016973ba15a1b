package app.background.photos;

import android.content.Context;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface FileAssembler {
    @NotNull
    File assembleFile(@NotNull List<byte[]> chunks, @NotNull String scanId, @NotNull Context context);
}
