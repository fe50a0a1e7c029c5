/*
 * Feeds a gallery picker from the MediaStore image table in one of two modes chosen by
 * activeFolder. When it is null or empty the provider lists one entry per image bucket with an
 * image count; otherwise it lists the images whose path contains the active folder name. Both
 * modes run on a background worker and send the full list through remotlyChanged, and the move
 * methods clear the selection, set the folder and reload. Without permission to read external
 * storage a reload does nothing, so observers keep the previous list.
 */
package com.lanvino.common.controller.im.dataprovider

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import android.text.TextUtils
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.uireusable.dataprovider.AbstractDiffDataProvider
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors

class GalleryListDataProvider(val context: Context) : AbstractDiffDataProvider<GalleryListData>() {
    private val TAG = "GalleryListDataProvider"
    var activeFolder: String? = ""

    @SuppressLint("CheckResult")
    override fun reload() {
        Log.d(TAG, "loadAllFiles")
        if (PermissionHandler.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ThreadExecutors.scheduleLightWork {
                if (isInRootState()) {
                    getListOfAllImagesFolders()
                } else {
                    loadAllImagesFromFolder(activeFolder)

                }
            }
        }
    }

    private fun loadAllImagesFromFolder(folderName: String?) {
        val CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val data = ArrayList<GalleryListData>()
        // The name is wrapped in wildcards for LIKE, so "Camera" matches
        // "/sdcard/DCIM/Camera/a.jpg" and also any other path containing that text.
        val selectionArg = arrayOf("%$folderName%")
        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED)
        val orderBy = MediaStore.Images.Media.DATE_MODIFIED
        val selection = MediaStore.Images.Media.DATA + " like ? "
        // Newest modification first; if the cursor is null an empty list is still emitted below,
        // which clears the view.
        val imagecursor = context.getContentResolver().query(CONTENT_URI, projection, selection, selectionArg, "$orderBy DESC ")

        if (imagecursor != null) {
            val image_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val bucket_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

            while (imagecursor.moveToNext()) {
                val path = imagecursor.getString(image_column_index)
                val folder = imagecursor.getString(bucket_column_index)

                if (!TextUtils.isEmpty(path)) {
                    // 1: image item
                    data.add(GalleryListData(1, folder, path))
                }
            }

            imagecursor.close()
        }
        remotlyChanged.onNext(data)
    }

    private fun getListOfAllImagesFolders() {
        val CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val folders = ArrayList<String>()
        val data = ArrayList<GalleryListData>()

        val projection = arrayOf(MediaStore.Images.Media.BUCKET_ID,MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA)
        val orderBy = MediaStore.Images.Media.DATE_TAKEN
        // closes the implicit selection parenthesis to group rows by bucket
        val selection = "1) GROUP BY 1,(2"
        // Each row is one bucket, and buckets are ordered by the newest DATE_TAKEN among their
        // images; DATA holds one path from that bucket, which becomes the folder entry's path.
        val imagecursor = context.getContentResolver().query(CONTENT_URI, projection, selection, null, "MAX($orderBy) DESC")

        if (imagecursor != null) {
            val image_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)

            val bucket_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

            while (imagecursor.moveToNext()) {
                val path = imagecursor.getString(image_column_index)
                var imagesCount = 0
                Log.d(TAG, "folder name:" + imagecursor.getString(image_column_index))

                // The count is a second query per bucket that matches the bucket display name
                // anywhere in DATA, so a bucket named "Camera" also counts images in other folders
                // whose path contains "Camera".
                val selectionArg = arrayOf("%" + imagecursor.getString(bucket_column_index) + "%")
                val projectionCount = arrayOf(MediaStore.Images.Media.DATA,MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                val countCursor: Cursor? = context.getContentResolver().query(CONTENT_URI, projectionCount, MediaStore.Images.Media.DATA + " like ? ", selectionArg, null)
                if (countCursor != null) {
                    imagesCount = countCursor.count
                }


                // Buckets whose path is null or empty are left out, but their count cursor is
                // still closed below.
                if (path != "" && path != null) {
                    folders.add(path)
                    val folder = imagecursor.getString(bucket_column_index)
                    // 0: folder item
                    data.add(GalleryListData(0, folder, path, imagesCount))
                }

                countCursor?.close()
            }
            imagecursor.close()

        }

        remotlyChanged.onNext(data)

    }


    fun isInRootState(): Boolean {
        // isEmpty treats null the same as the empty string, so both mean root.
        return TextUtils.isEmpty(activeFolder)
    }

    fun moveToRootState() {
        clearSelection()
        activeFolder = ""

        reload()
    }

    fun moveToFolder(folder: String) {
        clearSelection()
        activeFolder = folder

        reload()
    }

}
