/*
 * Watches a directory tree by attaching one FileObserver to each directory. Each child reports
 * events with the full path to the outer onEvent, which subclasses override; the base version only
 * logs. startWatching builds the watcher list by walking the tree, optionally through a
 * FileFilter, and then starts every watcher. stopWatching stops them and clears the list. Both are
 * synchronized on the instance, so they do not interleave.
 */
package com.cylenex.autosync.monitor

import android.os.FileObserver
import com.cylenex.logging.L
import java.io.File
import java.io.FileFilter
import java.util.Stack

open class RecursiveFileObserver(
    private val rootPath: String,
    private val mask: Int,
    private val filter: FileFilter?,
    private val recursive: Boolean
) : FileObserver(rootPath, mask) {

    /**
     * Holds one observer per visited directory; filled by startWatching and emptied by
     * stopWatching.
     */
    private val watchers = ArrayList<SingleFileObserver>()

    private inner class SingleFileObserver(private val path: String, mask: Int) : FileObserver(path, mask) {
        override fun onEvent(event: Int, name: String?) {
            // Events without a name are dropped.
            if (name == null) return
            // For example, watched path /sdcard/A and name b.txt give /sdcard/A/b.txt.
            val newPath = "$path/$name"
            this@RecursiveFileObserver.onEvent(event, newPath)
        }

        override fun startWatching() {
            super.startWatching()
        }

        override fun stopWatching() {
            super.stopWatching()
        }
    }

    override fun onEvent(event: Int, path: String?) {
        L.debug("RecursiveFileObserver {} {}", describeEvent(event), path)
    }

    @Synchronized
    override fun startWatching() {
        L.debug("RecursiveFileObserver.startWatching: {} {}", if (recursive) "recursive" else "non-recursive", rootPath)
        // An explicit stack replaces recursion, so the tree is walked depth-first.
        val stack = Stack<String>()
        stack.push(rootPath)
        while (!stack.isEmpty()) {
            val parent = stack.pop()
            watchers.add(SingleFileObserver(parent, mask))
            // When not recursive, only the root gets a watcher.
            if (!recursive) continue
            val dir = File(parent)
            // The filter decides which entries are listed, so a directory it rejects is skipped
            // along with its whole subtree. listFiles returns null for unreadable paths or
            // non-directories, and those are skipped.
            val listFiles = if (filter != null) {
                dir.listFiles(filter)
            } else {
                dir.listFiles()
            } ?: continue
            for (child in listFiles) {
                if (child.isDirectory && child.name != "." && child.name != "..") {
                    stack.push(child.path)
                }
            }
        }
        // Watchers start only after the walk finishes. Calling startWatching twice without
        // stopWatching in between would add a second watcher per directory.
        for (watcher in watchers) {
            watcher.startWatching()
        }
    }

    @Synchronized
    override fun stopWatching() {
        L.debug("RecursiveFileObserver.stopWatching: {}", rootPath)
        for (watcher in watchers) {
            watcher.stopWatching()
        }
        // Clearing lets a later startWatching rebuild the list from the current tree.
        watchers.clear()
    }

    companion object {
        /**
         * Covers finished writes, moves in and out, creation, deletion, and deletion or moving of
         * the watched directory itself.
         */
        private var defaultMask = CLOSE_WRITE or MOVED_FROM or MOVED_TO or
                CREATE or DELETE or DELETE_SELF or MOVE_SELF

        fun describeEvent(event: Int): String {
            // Only exact single-flag values get a name; combined bits fall to UNKNOWN, which still
            // shows the hex value.
            return when (event) {
                ACCESS -> "ACCESS(0x" + Integer.toHexString(event) + ")"
                MODIFY -> "MODIFY(0x" + Integer.toHexString(event) + ")"
                ATTRIB -> "ATTRIB(0x" + Integer.toHexString(event) + ")"
                CLOSE_WRITE -> "CLOSE_WRITE(0x" + Integer.toHexString(event) + ")"
                CLOSE_NOWRITE -> "CLOSE_NOWRITE(0x" + Integer.toHexString(event) + ")"
                OPEN -> "OPEN(0x" + Integer.toHexString(event) + ")"
                MOVED_FROM -> "MOVED_FROM(0x" + Integer.toHexString(event) + ")"
                MOVED_TO -> "MOVED_TO(0x" + Integer.toHexString(event) + ")"
                CREATE -> "CREATE(0x" + Integer.toHexString(event) + ")"
                DELETE -> "DELETE(0x" + Integer.toHexString(event) + ")"
                DELETE_SELF -> "DELETE_SELF(0x" + Integer.toHexString(event) + ")"
                MOVE_SELF -> "MOVE_SELF(0x" + Integer.toHexString(event) + ")"
                else -> "UNKNOWN(0x" + Integer.toHexString(event) + ")"
            }
        }

        fun getDefaultMask(): Int {
            return defaultMask
        }
    }
}
