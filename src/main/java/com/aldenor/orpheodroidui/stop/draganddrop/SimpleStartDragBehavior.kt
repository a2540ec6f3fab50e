package com.aldenor.orpheodroidui.stop.draganddrop

import android.view.MotionEvent

/**
 * Starts the drag as soon as the finger goes down, with no delay.
 */
class SimpleStartDragBehavior : StartDragBehaviour {

    override fun onMotion(motionEvent: MotionEvent, dragListener: () -> Unit): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            dragListener.invoke()
            return true
        }
        return false
    }
}
