/*
 * Builds a Cronet engine with QUIC on or off as asked, and with an HTTP disk cache of
 * cacheConfig.size bytes kept in cacheConfig.dir whenever that directory already exists or can be
 * created.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import java.io.File
import org.chromium.net.CronetEngine

object CronetFactory {
    data class CacheConfig(val dir: File, val size: Long)

    fun create(context: Context, enableQuic: Boolean, cacheConfig: CacheConfig): CronetEngine {
        val builder = CronetEngine.Builder(context)
            .enableQuic(enableQuic)
        // A disk cache needs its directory; without one the engine runs uncached.
        if (cacheConfig.dir.isDirectory || cacheConfig.dir.mkdirs()) {
            builder.setStoragePath(cacheConfig.dir.absolutePath)
                .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, cacheConfig.size)
        }
        return builder.build()
    }
}
