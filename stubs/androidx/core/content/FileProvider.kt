// Stand-in for androidx.core's FileProvider, which is not served here. Its roots come from the
// provider's "android.support.FILE_PROVIDER_PATHS" meta-data (cache-path and files-path):
// getUriForFile maps a file under a root to content://<authority>/<root name>/<rest>, and openFile
// serves that file back.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    companion object {
        private const val META_DATA = "android.support.FILE_PROVIDER_PATHS"

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val root = roots(context, authority).entries
                .filter { path == it.value.path || path.startsWith(it.value.path + File.separator) }
                .maxByOrNull { it.value.path.length }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val rest = path.substring(root.value.path.length).trimStart(File.separatorChar)
            return Uri.Builder().scheme("content").authority(authority)
                .appendPath(root.key).appendEncodedPath(Uri.encode(rest, "/")).build()
        }

        /** Each root's name and canonical folder, as the provider's meta-data gives them. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val pm = context.packageManager
            val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val parser = info.loadXmlMetaData(pm, META_DATA)
                ?: throw IllegalArgumentException("Missing $META_DATA meta-data")
            val roots = LinkedHashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only cache-path and files-path are read here. androidx also accepts root-path,
                // external-path and other tags.
                val base = when (parser.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> continue
                }
                val path = parser.getAttributeValue(null, "path") ?: "."
                roots[parser.getAttributeValue(null, "name")] = File(base, path).canonicalFile
            }
            return roots
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        val root = roots(context!!, uri.authority!!)[segments.first()]
            ?: throw IllegalArgumentException("Unknown root in $uri")
        val file = File(root, segments.drop(1).joinToString(File.separator))
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun onCreate() = true

    /**
     * Null for every uri in this stub. androidx's FileProvider answers with the MIME type from the
     * file extension.
     */
    override fun getType(uri: Uri): String? = null

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? = null

    /**
     * androidx throws UnsupportedOperationException for insert and update; this stub returns null
     * and 0.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /**
     * androidx deletes the file here; this stub deletes nothing.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ) = 0
}
