/*
 * An ImageView that draws its image scaled by scaleFactor about the canvas origin. It saves the
 * canvas and restores it afterwards so the scale does not affect later drawing.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.ImageView

class ScaledView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = -1, defStyleRes: Int = -1):
    ImageView(context, attrs, defStyleAttr, defStyleRes) {

    var scaleFactor = 1F

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.scale(scaleFactor, scaleFactor)
        super.onDraw(canvas)
        canvas.restore()
    }

}
