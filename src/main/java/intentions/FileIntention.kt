package intentions

import java.io.File

/**
 * What to do with files once they are downloaded to the cache: open the first one (Single),
 * share them together with files that were already local (Multiple), or hand them back as they
 * are (Default).
 */
sealed class FileIntention {
    object Single : FileIntention()
    class Multiple(val files: List<File>) : FileIntention()
    object Default : FileIntention()
}
