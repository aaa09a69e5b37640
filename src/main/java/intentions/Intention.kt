package intentions

import java.io.File

/**
 * What a file action is for when its items must first be fetched: opening a single item, sharing
 * several together with the files that are already on the device, or handing them back as they
 * are (Default, the file picker for other apps).
 */
sealed class Intention {
    object Single : Intention()

    class Multiple(val files: List<File>) : Intention()

    object Default : Intention()
}
