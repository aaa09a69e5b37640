package intentions

import java.io.File

/**
 * What a file action is for when its items must first be fetched: opening a single item, or
 * sharing several together with the files that are already on the device.
 */
sealed class Intention {
    object Single : Intention()

    class Multiple(val files: List<File>) : Intention()
}
