/*
 * Builds comparators for FileItem lists. Every comparator except noSorting first calls compareDirs
 * to put directories before files, and only on a tie compares by name, modification time, creation
 * time, icon type or size.
 */
package com.evsatro.cloudikefiles.core.filebrowser

import com.evsatro.cloudikefiles.core.dto.FileItem

object ComparatorFactory {
    fun byNameAscDirFirst(): Comparator<FileItem> = Comparator { a, b ->
        val compare = compareDirs(a, b)
        if (compare != 0) return@Comparator compare

        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
        // letters have lower code points.
        return@Comparator a.name.compareTo(b.name)
    }

    fun byModifiedDescDirFirst(): Comparator<FileItem> = Comparator { a, b ->
        val compare = compareDirs(a, b)
        if (compare != 0) return@Comparator compare

        // The arguments are swapped so newer modification times come first.
        return@Comparator b.modifiedAt.compareTo(a.modifiedAt)
    }

    fun byCreatedAscDirFirst(): Comparator<FileItem> = Comparator { a, b ->
        val compare = compareDirs(a, b)
        if (compare != 0) return@Comparator compare

        return@Comparator a.createdAt.compareTo(b.createdAt)
    }

    fun byCreatedDescDirFirst(): Comparator<FileItem> = Comparator { a, b ->
        val compare = compareDirs(a, b)
        if (compare != 0) return@Comparator compare

        return@Comparator b.createdAt.compareTo(a.createdAt)
    }

    fun byTypeAscDirFirst(): Comparator<FileItem> = Comparator { a, b ->
        val compare = compareDirs(a, b)
        if (compare != 0) return@Comparator compare

        return@Comparator a.iconType.compareTo(b.iconType)
    }

    fun bySizeDescDirFirst(): Comparator<FileItem> = Comparator { a, b ->
        val compare = compareDirs(a, b)
        if (compare != 0) return@Comparator compare

        // The arguments are swapped so the largest items come first among files, and likewise
        // among directories.
        return@Comparator b.size.compareTo(a.size)
    }

    /**
     * Every pair ties, so a stable sort such as sortedWith keeps the incoming order.
     */
    fun noSorting(): Comparator<FileItem> = Comparator { _, _ -> 0 }

    // Directories go before files
    private fun compareDirs(a: FileItem, b: FileItem): Int {
        // Two directories or two files tie here so the caller's key decides. A directory against a
        // file gives -1, and a file against a directory gives 1.
        if (a.isDirectory && b.isDirectory || !a.isDirectory && !b.isDirectory)
            return 0
        if (a.isDirectory && !b.isDirectory) return -1
        return 1
    }
}
