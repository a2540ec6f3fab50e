package com.aldenor.orpheodroidui.stop.draganddrop

import android.view.View

/**
 * Callbacks of a drag source (SourceDrag).
 */
interface AnswerDetachListener {
    /**
     * The drag ended with no drop target taking the answer.
     */
    fun dragCanceled()

    /**
     * Returns the view whose bitmap makes the drag shadow. It must be a ScaledView showing a
     * BitmapDrawable (see StartDragAction).
     */
    fun getShadowView(view: View): View

    /**
     * The drag has started: the answer has left its cell.
     */
    fun answerDetached()
}
