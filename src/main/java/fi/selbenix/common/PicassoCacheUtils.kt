package fi.selbenix.common

import android.content.Context
import java.io.File

private const val MIN_DISK_CACHE_SIZE = 5L * 1024 * 1024
private const val MAX_DISK_CACHE_SIZE = 50L * 1024 * 1024

fun cacheDir(context: Context, name: String): File {
    val dir = File(context.cacheDir, name)
    dir.mkdirs()
    return dir
}

// 2% of the space of the filesystem holding dir, kept between 5 MB and 50 MB.
fun calculateDiskCacheSize(dir: File): Long =
    (dir.totalSpace / 50).coerceIn(MIN_DISK_CACHE_SIZE, MAX_DISK_CACHE_SIZE)

// Where the cache lived before the Cronet downloader.
fun legacyCacheDir(context: Context): File = File(context.cacheDir, "picasso-cache")
