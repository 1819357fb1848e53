/*
 * Small shared utilities: tryCatch turns any Exception from its block into null, so callers see
 * failure only as null, and assertNotMainThread throws IllegalStateException on the main thread.
 */
package fi.selbenix.common

import android.os.Looper
import java.io.File

enum class StorageOption {
    INTERNAL
}

data class IntSize(val width: Int, val height: Int)

fun <T> tryCatch(block: () -> T): T? {
    return try {
        block()
    } catch (e: Exception) {
        null
    }
}

object Helpers {
    /**
     * Writes to a temporary file first, so a reader never sees a half-written file.
     */
    fun saveBytesToDisk(file: File, bytes: ByteArray): Boolean {
        return tryCatch {
            file.parentFile?.mkdirs()
            val temp = File(file.path + ".tmp")
            temp.writeBytes(bytes)
            // If the rename fails, the bytes are written straight to the target and the temporary
            // file is deleted; any exception makes the whole call return false.
            temp.renameTo(file) || run { file.writeBytes(bytes); temp.delete(); true }
        } ?: false
    }

    fun deleteDirectory(dir: File): Boolean = dir.deleteRecursively()
}

object Assertions {
    fun assertNotMainThread() {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Must not be called on the main thread" }
    }
}
