/*
 * Serves the one downloaded update APK in the cache directory to other apps through a content URI,
 * so they can read it without file access. uri() builds that address and archivo() names the file.
 * openFile ignores the URI and mode it gets and opens that file read-only, while query, insert,
 * delete and update do nothing.
 */
package com.jalmelia.nuestrorincon

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

// El APK descargado, servido de solo lectura al instalador del sistema.
class ApkArchivo : ContentProvider() {

    override fun onCreate() = true

    /**
     * Any URI under this authority maps to the same file, and opening throws if the download is
     * not there.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(archivo(context!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "application/vnd.android.package-archive"

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        fun archivo(ctx: Context) = File(ctx.cacheDir, Actualizador.APK)

        fun uri(ctx: Context): Uri = Uri.parse("content://${ctx.packageName}.apk/${Actualizador.APK}")
    }
}
