/*
 * Minimal ContentProvider that DownloadTest registers under the "media" authority so MediaStore
 * writes have somewhere to go. Each insert appends a row, and the row's index becomes the URI id.
 * openFile and update then address that row by id.
 */
package com.melsazo.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/** Android's MediaStore, which Robolectric lacks: rows in memory, each row's file in the cache. */
class MediaStoreDouble : ContentProvider() {
    val rows = mutableListOf<ContentValues>()

    /**
     * Row n's bytes live in cache/media-n, so a test can read back what was written through
     * openFile.
     */
    fun file(row: Int) = File(context!!.cacheDir, "media-$row")

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Copies the values, so later changes by the caller do not alter the stored row.
        rows += ContentValues(values)
        // The first insert returns id 0, which matches rows[0] and the file media-0.
        return ContentUris.withAppendedId(uri, rows.size - 1L)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri).toInt()), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?): Int {
        // Merges the given values, such as IS_PENDING 0, into the row and reports one row changed.
        rows[ContentUris.parseId(uri).toInt()].putAll(values)
        return 1
    }

    override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
}
