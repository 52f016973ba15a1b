/*
 * Packs a step's photo byte arrays into a zip archive in the app cache directory, named after the
 * step in uppercase. The archive is built in memory first and then written to disk.
 */
package app.background.photos

import android.content.Context
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class BackgroundPhotosZipper : FileAssembler {
    override fun assembleFile(photos: List<ByteArray>, step: String, context: Context): File {
        var fileCounter = 0

        // Only the latest 50 photos are archived
        val latestPhotos = if (photos.size > 50) {
            // For example, with 73 photos, indices 23 to 72 are kept, which are the last 50 in
            // list order.
            photos.subList(photos.size - 50, photos.size)
        } else {
            photos
        }

        val archiveFile = File(
            context.cacheDir,
            "${step.uppercase(Locale.getDefault())}.zip"
        )

        val byteArray = ByteArrayOutputStream().apply {
            try {
                ZipOutputStream(this).use { zipOutputStream ->
                    for (index in latestPhotos.indices) {
                        val element = latestPhotos[index]

                        // Entries are named by a counter that starts at 1 and is padded to four
                        // digits, so 0001, 0002 and so on, in list order.
                        val formattedInteger = String.format("%04d", ++fileCounter)
                        zipOutputStream.putNextEntry(
                            ZipEntry(
                                formattedInteger
                            )
                        )

                        zipOutputStream.write(element)
                        zipOutputStream.closeEntry()
                    }
                }
            } catch (e: Exception) {
            }
        }

        try {
            // The whole in-memory archive is written in one go, and on an IO failure the partial
            // file is deleted.
            BufferedOutputStream(FileOutputStream(archiveFile)).use { outputStream ->
                outputStream.write(byteArray.toByteArray())
                outputStream.flush()
            }
        } catch (e: IOException) {
            archiveFile.delete()
        }

        // After a failed write no archive is left, so its upload ends as an error.
        return archiveFile
    }
}
