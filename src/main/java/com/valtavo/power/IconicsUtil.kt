/*
 * Builds a new Iconics drawable for an icon on every call, and can also set its color and its size
 * in dp.
 */
package com.valtavo.power

import android.content.Context
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp

class IconicsUtil {

    companion object {

        fun getDrawable(context: Context, icon: IIcon): IconicsDrawable {
            return IconicsDrawable(context, icon)
        }

        fun getDrawable(context: Context, icon: IIcon, color: Int): IconicsDrawable {
            return IconicsDrawable(context, icon).apply {
                // The color is a color int, not a resource id.
                colorInt = color
            }
        }

        fun getDrawable(context: Context, icon: IIcon, color: Int, size: Int): IconicsDrawable {
            return IconicsDrawable(context, icon).apply {
                colorInt = color
                // The size is read in dp and turned into pixels for the context's screen density.
                sizeDp = size
            }
        }
    }
}
