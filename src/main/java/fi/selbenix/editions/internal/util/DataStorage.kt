/*
 * Builds the file paths the library keeps in a "richie-editions" folder under the app's private
 * files dir, and a context that formats in the library's own locale. Both JSON list paths are null
 * when no storage option is given.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File
import java.util.UUID

internal object DataStorage {
    private fun root(context: Context): File = File(context.filesDir, "richie-editions")

    fun issuesJsonFile(context: Context, storage: StorageOption?): File? =
        storage?.let { File(root(context), "issues.json") }

    /**
     * An org of "north" gives richie-editions/orgs/north.json, with the org used as is in the
     * path.
     */
    fun orgIssuesJsonFile(context: Context, storage: StorageOption?, org: String): File? =
        storage?.let { File(root(context), "orgs/$org.json") }

    fun editionsCoverCacheDir(context: Context, storage: StorageOption?): File =
        File(root(context), "covers")

    fun issueDir(context: Context, storage: StorageOption?, uuid: UUID): File =
        File(root(context), "issues/$uuid")

    fun issuePackageFile(context: Context, storage: StorageOption?, uuid: UUID): File =
        File(issueDir(context, storage, uuid), "package.json")
}

/**
 * The context the library formats with, in the library's own locale.
 */
internal object LocaleContextHolder {
    lateinit var context: Context
        private set

    /**
     * The configuration is copied so the passed context keeps its own configuration, and only the
     * derived context carries the locale.
     */
    fun configure(context: Context, locale: java.util.Locale) {
        val configuration = android.content.res.Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        this.context = context.createConfigurationContext(configuration)
    }
}
