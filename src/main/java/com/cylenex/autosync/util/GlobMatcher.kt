package com.cylenex.autosync.util

import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * Glob patterns for paths and names: `*` matches any run of characters except '/', `?` one such
 * character, `**` any run including '/', and `**` followed by '/' also zero folders.
 */
object GlobMatcher {
    private val cache = ConcurrentHashMap<String, Pattern>()

    @JvmStatic
    @JvmOverloads
    fun matches(pattern: String, path: String, caseSensitive: Boolean = true): Boolean {
        val key = (if (caseSensitive) "1" else "0") + pattern
        val regex = cache.getOrPut(key) {
            Pattern.compile(toRegex(pattern), if (caseSensitive) 0 else Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        }
        return regex.matcher(path).matches()
    }

    private fun toRegex(glob: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < glob.length) {
            val c = glob[i]
            when {
                glob.startsWith("**/", i) -> {
                    sb.append("(?:.*/)?")
                    i += 3
                    continue
                }
                glob.startsWith("**", i) -> {
                    sb.append(".*")
                    i += 2
                    continue
                }
                c == '*' -> sb.append("[^/]*")
                c == '?' -> sb.append("[^/]")
                else -> sb.append(Pattern.quote(c.toString()))
            }
            i++
        }
        return sb.toString()
    }
}
