/*
 * These static data-binding helpers show or hide views and set drawable resources on image and
 * text views. Each drawable is wrapped and mutated before tinting, so other users of that resource
 * keep their color.
 */
package com.cylenex.autosync.util

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import com.cylenex.autosync.R

object BindingAdapterUtils {
	@JvmStatic
	fun setImageWithTint(view: ImageView, resId: Int, tintColor: Int) {
		val drawable = AppCompatResources.getDrawable(view.context, resId)!!
		val tintedDrawable = DrawableCompat.wrap(drawable)

		// A zero tint leaves the image untinted, unlike setCompoundDrawableWithTint, which falls
		// back to the theme color.
		if (tintColor != 0) {
			DrawableCompat.setTint(tintedDrawable.mutate(), tintColor)
		}

		view.setImageDrawable(tintedDrawable)
	}

	@JvmStatic
	fun setVisible(view: View, visible: Boolean) {
		// GONE rather than INVISIBLE, so a hidden view takes up no layout space.
		view.visibility = if (visible) View.VISIBLE else View.GONE
	}

	@JvmStatic
	fun setCompoundDrawableWithTint(view: TextView, resId: Int, tintColor: Int) {
		val drawable = AppCompatResources.getDrawable(view.context, resId)!!
		val tintedDrawable = DrawableCompat.wrap(drawable)

		// Without an explicit tint, fall back to the theme's tint color
		val color = tintColor.takeIf { it != 0 } ?: getThemeColor(view.context)
		DrawableCompat.setTint(tintedDrawable.mutate(), color)

		// Places the drawable at the start edge (left in LTR, right in RTL), sized to its
		// intrinsic bounds.
		view.setCompoundDrawablesRelativeWithIntrinsicBounds(tintedDrawable, null, null, null)
	}

	fun getThemeColor(context: Context): Int {
		val typedValue = TypedValue()
		// If the theme does not define the attribute, typedValue.data keeps its default of 0.
		context.theme.resolveAttribute(R.attr.iconTintColor, typedValue, true)
		return typedValue.data
	}
}
