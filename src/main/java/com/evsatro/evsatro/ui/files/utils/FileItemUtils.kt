package com.evsatro.evsatro.ui.files.utils

import com.evsatro.cloudikefiles.core.dto.FileItem
import runtime.AppRuntime
import java.io.File

/**
 * The copy of the item on this device: its offline file, else its cached download. Null when
 * neither exists on disk.
 */
fun FileItem.getLocalFile(): File? =
    listOfNotNull(localPath, cachePath).map { File(it) }.firstOrNull { it.exists() }

/** The local copy to open in place of a download, null when the item has none. */
val FileItem.fileUri: File?
    get() = getLocalFile()

fun FileItem.isImage(): Boolean = iconType == FileItem.IconType.IMAGE

fun FileItem.isVideo(): Boolean = iconType == FileItem.IconType.VIDEO

fun FileItem.isAudio(): Boolean = iconType == FileItem.IconType.AUDIO

/** An item with a public link. */
fun FileItem.isShared(): Boolean = !publicHash.isNullOrEmpty()

/** The public link of a shared item, on the backend's host. */
fun FileItem.getPublicLink(): String = AppRuntime.getBaseUrl() + "/public/" + publicHash
