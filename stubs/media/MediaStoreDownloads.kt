// Stand-in for the system MediaStore's downloads collection (authority "media"), which Robolectric
// lacks: each row (display name, MIME type, relative path, pending flag) is backed by a real file
// under the external storage root at <relative path>/<display name>. As MediaStore does, a name
// already taken gets " (n)" appended, and a rename to a taken name is refused.
// install() registers it for the test's ContentResolver.
package stubs.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

/**
 * Keeps download rows in an in-memory map keyed by ids counted up from 1, each tied to one file
 * under the external storage root. Unlike MediaStore, which filters by selection and sort order
 * and serves whole-collection Uris, every method here ignores selection, selectionArgs and
 * sortOrder and acts only on the row whose id ends the Uri; update applies only DISPLAY_NAME and
 * IS_PENDING.
 */
class MediaStoreDownloads : ContentProvider() {
    private class Row(var name: String, val mime: String?, val path: String, var pending: Int)

    private val rows = LinkedHashMap<Long, Row>()
    private var nextId = 1L
    private val root get() = Environment.getExternalStorageDirectory()

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.mime

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val path = values?.getAsString(MediaColumns.RELATIVE_PATH) ?: "${Environment.DIRECTORY_DOWNLOADS}/"
        val name = freeName(path, values?.getAsString(MediaColumns.DISPLAY_NAME) ?: "download")
        val row = Row(name, values?.getAsString(MediaColumns.MIME_TYPE), path, values?.getAsInteger(MediaColumns.IS_PENDING) ?: 0)
        file(row).apply { parentFile!!.mkdirs() }.createNewFile()
        val id = nextId++
        rows[id] = row
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.getAsString(MediaColumns.DISPLAY_NAME)?.takeIf { it != row.name }?.let { name ->
            val target = File(root, row.path + name)
            if (target.exists() || !file(row).renameTo(target)) return 0
            row.name = name
        }
        values?.getAsInteger(MediaColumns.IS_PENDING)?.let { row.pending = it }
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        file(row).delete()
        return 1
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val id = ContentUris.parseId(uri)
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING)
        return MatrixCursor(columns).apply {
            rows[id]?.let { row ->
                addRow(columns.map { column ->
                    when (column) {
                        MediaColumns._ID -> id
                        MediaColumns.DISPLAY_NAME -> row.name
                        MediaColumns.MIME_TYPE -> row.mime
                        MediaColumns.RELATIVE_PATH -> row.path
                        MediaColumns.IS_PENDING -> row.pending
                        else -> null
                    }
                })
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = synchronized(this) { rows[ContentUris.parseId(uri)] } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode))
    }

    private fun file(row: Row) = File(root, row.path + row.name)

    private fun freeName(path: String, name: String): String {
        val base = name.substringBeforeLast('.')
        val extension = name.removePrefix(base)
        return generateSequence(0) { it + 1 }
            .map { n -> if (n == 0) name else "$base ($n)$extension" }
            .first { !File(root, path + it).exists() }
    }

    companion object {
        fun install(): MediaStoreDownloads =
            Robolectric.buildContentProvider(MediaStoreDownloads::class.java).create("media").get()
    }
}
