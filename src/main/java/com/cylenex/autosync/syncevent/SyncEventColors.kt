package com.cylenex.autosync.syncevent

import android.content.Context
import android.graphics.Color
import com.cylenex.autosync.R

/**
 * Reads the SyncEventColors theme attributes once so that rows can be coloured without touching
 * the theme again.
 */
class SyncEventColors(context: Context) {
    val titleColor: Int
    val subtitleColor: Int
    val iconColor: Int
    val strokeColor: Int
    val backgroundColor: Int
    val accentColor: Int
    val highlightColor: Int
    val dividerColor: Int
    val badgeColor: Int
    val badgeTextColor: Int
    val ribbonColor: Int
    val ribbonTextColor: Int

    init {
        // Attributes resolve against the context's theme. Missing text, icon and stroke colours
        // default to black, and the rest default to white.
        val array = context.obtainStyledAttributes(R.styleable.SyncEventColors)
        titleColor = array.getColor(R.styleable.SyncEventColors_titleColor, Color.BLACK)
        subtitleColor = array.getColor(R.styleable.SyncEventColors_subtitleColor, Color.BLACK)
        iconColor = array.getColor(R.styleable.SyncEventColors_iconColor, Color.BLACK)
        strokeColor = array.getColor(R.styleable.SyncEventColors_strokeColor, Color.BLACK)
        backgroundColor = array.getColor(R.styleable.SyncEventColors_backgroundColor, Color.WHITE)
        accentColor = array.getColor(R.styleable.SyncEventColors_accentColor, Color.WHITE)
        highlightColor = array.getColor(R.styleable.SyncEventColors_highlightColor, Color.WHITE)
        dividerColor = array.getColor(R.styleable.SyncEventColors_dividerColor, Color.WHITE)
        badgeColor = array.getColor(R.styleable.SyncEventColors_badgeColor, Color.WHITE)
        badgeTextColor = array.getColor(R.styleable.SyncEventColors_badgeTextColor, Color.WHITE)
        ribbonColor = array.getColor(R.styleable.SyncEventColors_ribbonColor, Color.WHITE)
        ribbonTextColor = array.getColor(R.styleable.SyncEventColors_ribbonTextColor, Color.WHITE)
        // Recycled only after every colour has been read; the array must not be used after this.
        array.recycle()
    }
}
