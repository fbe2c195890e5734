/*
 * Predicate that listFiles2 applies to each child before including it.
 */
package com.cylenex.autosync.util

fun interface DocFileFilter {
    fun accept(file: DocFile?): Boolean
}
