/*
 * Lazily yields a file and everything below it as a Sequence. A stack holds one node per open
 * directory, and each node hands out its entries one at a time. computeNext pops a node once it
 * runs dry, pushes a new node for each subdirectory it meets, and emits plain files and each
 * node's own root. Direction is fixed to bottom-up and depth is unbounded.
 */
package app.io.files

import java.io.File
import java.util.ArrayDeque
import kotlin.io.FileWalkDirection

// Walks the file tree below a root, yielding each directory after its contents.
internal class FileTreeWalk(
    private val file: File
) : Sequence<File> {
    private val direction = FileWalkDirection.BOTTOM_UP
    private val maxDepth = Int.MAX_VALUE

    /**
     * Each call starts a fresh walk with its own stack.
     */
    override fun iterator() = FileTreeIterator()

    private abstract class FileTreeNode(val file: File) {
        abstract fun nextFile(): File?
    }

    private abstract class DirectoryNode(rootDir: File) : FileTreeNode(rootDir)

    inner class FileTreeIterator : AbstractIterator<File>() {
        private val stack = ArrayDeque<FileTreeNode>()

        init {
            // A path that is neither a directory nor a file yields nothing; a plain file yields
            // only itself.
            if (file.isDirectory) stack.push(directoryNode(file))
            else if (file.isFile) stack.push(FileNode(file))
            else done()
        }

        override fun computeNext() {
            while (true) {
                val top = stack.peek() ?: break
                val fileNode = top.nextFile()
                if (fileNode == null) stack.pop()
                else if (fileNode == top.file || !fileNode.isDirectory || stack.size >= maxDepth) {
                    setNext(fileNode)
                    return
                } else stack.push(directoryNode(fileNode))
            }
            done()
        }

        private fun directoryNode(file: File) =
            when (direction) {
                FileWalkDirection.TOP_DOWN -> TopDownDirectoryNode(file)
                FileWalkDirection.BOTTOM_UP -> BottomUpDirectoryNode(file)
            }

        private inner class BottomUpDirectoryNode(rootDir: File) : DirectoryNode(rootDir) {
            var files: Array<File>? = null
            var rootVisited = false
            var filesListed = false
            var index = 0

            override fun nextFile(): File? {
                if (!filesListed && files == null) {
                    // listFiles returns null for an unreadable directory; filesListed then stops
                    // further listing attempts, and the node yields only its root.
                    if (file.listFiles().also { files = it } == null) filesListed = true
                }

                files?.let { files ->
                    if (index < files.size) return files[index++]
                }

                // After all children, the directory itself is returned once, which gives the
                // bottom-up order; the next call returns null so the iterator pops this node.
                if (!rootVisited) {
                    rootVisited = true
                    return file
                } else return null
            }
        }

        private inner class TopDownDirectoryNode(rootDir: File) : DirectoryNode(rootDir) {
            var files: Array<File>? = null
            var rootVisited = false
            var index = 0

            override fun nextFile(): File? {
                if (!rootVisited) {
                    rootVisited = true
                    //Return the root
                    return file
                } else {
                    val files = files?.let { files } ?: let {
                        val firstFiles = file.listFiles() ?: return null
                        files = firstFiles
                        firstFiles
                    }

                    if (index < files.size) return files[index++]

                    return null
                }
            }
        }

        private inner class FileNode(rootFile: File) : FileTreeNode(rootFile) {
            var visited = false

            override fun nextFile() = if (visited) null else {
                visited = true
                file
            }
        }
    }
}
