/*
 * Exception with no message or cause, holding only the affected FileItem.
 */
package com.evsatro.cloudikefiles.core.exception

import com.evsatro.cloudikefiles.core.dto.FileItem

class UploadCancelled(val fileItem: FileItem) : Exception()
