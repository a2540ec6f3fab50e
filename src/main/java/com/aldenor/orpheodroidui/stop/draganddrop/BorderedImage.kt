package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.TypedValue

/**
 * Frames an image: the result is a new bitmap, larger by the border on each side, filled with the
 * border colour under the original image. The original bitmap is left unchanged.
 */
object BorderedImage {

    /**
     * Border width in dp.
     */
    private const val BORDER_DP = 4f

    /**
     * Color.TRANSPARENT gives an invisible border of the same width, so framed and unframed
     * images keep the same proportions.
     */
    fun withBorder(bitmap: Bitmap, color: Int, resources: Resources): Bitmap {
        val border = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BORDER_DP,
                resources.displayMetrics).toInt()
        val bordered = Bitmap.createBitmap(bitmap.width + 2 * border, bitmap.height + 2 * border,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bordered)
        canvas.drawColor(color)
        canvas.drawBitmap(bitmap, border.toFloat(), border.toFloat(), null)
        return bordered
    }
}
