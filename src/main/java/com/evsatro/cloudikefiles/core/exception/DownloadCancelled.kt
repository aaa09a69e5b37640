/*
 * Exception with no message or cause, holding only the affected FileItem.
 */
package com.evsatro.cloudikefiles.core.exception

import com.evsatro.cloudikefiles.core.dto.FileItem

class DownloadCancelled(val fileItem: FileItem) : Exception()
