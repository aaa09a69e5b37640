package download

import com.evsatro.cloudikefiles.core.dto.FileItem

/**
 * The course of one file download: progress from 0 to 1, the error, or the downloaded item.
 */
sealed class DownloadState {
    class Progress(val progress: Float) : DownloadState()
    class Error(val error: Throwable) : DownloadState()
    class Success(val fileItem: FileItem) : DownloadState()
}
