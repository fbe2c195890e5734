/*
 * Resolves the colours for sync event rows from the SyncEventColors theme attributes once, when
 * the object is constructed. SyncEventAdapter builds one instance from its context and passes it
 * to every view holder it creates. The values are plain Ints fixed at construction, so a theme
 * change needs a new instance.
 */
package com.cylenex.autosync.syncevent

import android.content.Context
import android.graphics.Color
import com.cylenex.autosync.R

/**
 * The context's theme decides every value, so an unthemed context yields only the fallbacks.
 */
class SyncEventColors(context: Context) {
    val textColor: Int
    val primaryTypeColor: Int
    val primaryBackgroundColor: Int
    val secondaryTypeColor: Int
    val backgroundColor: Int
    val secondaryBackgroundColor: Int
    val clickableRemoteTypeColor: Int
    val clickableLocalTypeColor: Int
    val tertiaryTypeColor: Int
    val otherTextColor: Int
    val otherTypeColor: Int
    val otherBackgroundColor: Int

    init {
        // Attributes resolve against the context's theme. A missing colour takes the default
        // given here: warnings orange, errors red, openable files blue/green, the rest grey.
        val array = context.obtainStyledAttributes(R.styleable.SyncEventColors)
        textColor = array.getColor(R.styleable.SyncEventColors_textColor, Color.BLACK)
        // These literals are too large for Int because the alpha byte is 0xFF, so Kotlin types
        // them as Long; toInt() keeps the low 32 bits, giving the ARGB colour as a negative Int.
        primaryTypeColor = array.getColor(R.styleable.SyncEventColors_primaryTypeColor, 0xFFE65100.toInt())
        primaryBackgroundColor = array.getColor(R.styleable.SyncEventColors_primaryBackgroundColor, 0xFFFFF3E0.toInt())
        secondaryTypeColor = array.getColor(R.styleable.SyncEventColors_secondaryTypeColor, 0xFFC62828.toInt())
        backgroundColor = array.getColor(R.styleable.SyncEventColors_backgroundColor, Color.WHITE)
        secondaryBackgroundColor = array.getColor(R.styleable.SyncEventColors_secondaryBackgroundColor, 0xFFFFEBEE.toInt())
        clickableRemoteTypeColor = array.getColor(R.styleable.SyncEventColors_clickableRemoteTypeColor, 0xFF1565C0.toInt())
        clickableLocalTypeColor = array.getColor(R.styleable.SyncEventColors_clickableLocalTypeColor, 0xFF2E7D32.toInt())
        tertiaryTypeColor = array.getColor(R.styleable.SyncEventColors_tertiaryTypeColor, Color.GRAY)
        otherTextColor = array.getColor(R.styleable.SyncEventColors_otherTextColor, Color.GRAY)
        otherTypeColor = array.getColor(R.styleable.SyncEventColors_otherTypeColor, Color.GRAY)
        otherBackgroundColor = array.getColor(R.styleable.SyncEventColors_otherBackgroundColor, Color.WHITE)
        // Must stay after all the reads, because a recycled TypedArray can no longer be read.
        array.recycle()
    }
}
