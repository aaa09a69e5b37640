/*
 * Builds MediaStore content URIs from photo and video ids.
 */
package com.evsatro.cloudikecleaner.tool.uri

import android.net.Uri

interface UriHelper {
    fun getPhotoUri(id: Long): Uri

    fun getVideoUri(id: Long): Uri
}
