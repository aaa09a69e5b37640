/*
 * Builds a MediaStore content URI for an image or video row id by appending the id to the external
 * volume's collection URI.
 */
package com.evsatro.cloudikecleaner.tool.uri

import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import javax.inject.Inject

class UriHelperImpl @Inject constructor() : UriHelper {
    override fun getPhotoUri(id: Long): Uri {
        val contentUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return ContentUris.withAppendedId(contentUri, id)
    }

    override fun getVideoUri(id: Long): Uri {
        val contentUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        return ContentUris.withAppendedId(contentUri, id)
    }
}
