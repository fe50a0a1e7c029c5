package com.lanvino.common.controller.im.dataprovider

/**
 * One entry of the gallery list: type 0 for a folder of images (with their count), 1 for an image.
 */
data class GalleryListData(val type: Int, val folder: String, val path: String, val imagesCount: Int = 0)
