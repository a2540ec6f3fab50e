package com.aldenor.orpheodroidui.stop.draganddrop

import android.view.MotionEvent

/**
 * Decides from the touch events of a drag source when its drag starts.
 */
interface StartDragBehaviour {
    /**
     * Receives each touch event of the source view. dragListener starts the drag when invoked.
     * Returns whether the event is consumed.
     */
    fun onMotion(motionEvent: MotionEvent, dragListener: () -> Unit): Boolean
}
