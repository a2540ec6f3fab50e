package com.aldenor.orpheodroidui.stop.draganddrop

import android.view.DragEvent
import android.view.MotionEvent
import android.view.View

/**
 * Touch listener of a drag source. The source's StartDragBehaviour decides from each event when
 * StartDragAction runs; dragListener becomes the source's drag listener when the drag starts.
 */
class SourceDragTouchListener(val sourceDrag: SourceDrag,
                              val dragListener: (View, DragEvent) -> Boolean,
                              val view: View) : View.OnTouchListener {

    override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
        return sourceDrag.startDragBehaviour.onMotion(motionEvent, StartDragAction(this, v))
    }
}
