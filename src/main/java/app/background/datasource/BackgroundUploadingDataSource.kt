/*
 * Frames are kept as numbered files in one folder per step under app storage and are read back in
 * capture order. Each archive's file is remembered only in memory, and saving an archive deletes
 * that step's frames.
 */
package app.background.datasource

import android.content.Context
import java.io.File

/**
 * Keeps each step's recorded frames, and the archive made of them, on disk.
 */
class BackgroundUploadingDataSource(private val context: Context) {
    private val zipFiles = mutableMapOf<String, File>()

    private fun framesDir(step: String) = File(context.filesDir, "recording/$step")

    fun saveBytes(photo: ByteArray, step: String) {
        val dir = framesDir(step).apply { mkdirs() }
        // Each name is the count of files already present, zero-padded, so the third frame is
        // 000002 and name order matches capture order.
        File(dir, String.format("%06d", dir.list()?.size ?: 0)).writeBytes(photo)
    }

    fun loadChunks(step: String): MutableList<ByteArray> =
        framesDir(step).listFiles()?.sortedBy { it.name }?.map { it.readBytes() }?.toMutableList() ?: mutableListOf()

    fun deletePhotos(step: String) {
        framesDir(step).deleteRecursively()
    }

    /**
     * The archive now stands for the step's frames.
     */
    fun saveZip(step: String, zipFile: File) {
        zipFiles[step] = zipFile
        deletePhotos(step)
    }

    fun getZipFile(step: String): File? = zipFiles[step]?.takeIf { it.exists() }
}
