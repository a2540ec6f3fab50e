/*
 * Makes a view a drop target for one answer slot, attaching its drag listener as soon as the
 * object is built. For every event except a drop the listener returns answerConsumer.isFree(). A
 * drop passes the dragged option index to answerConsumer and flags the shared DragLocalState as
 * dropped, which SourceDrag reads when the drag ends.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.util.Log
import android.view.DragEvent
import android.view.View

import com.aldenor.orpheodroidui.stop.draganddrop.view_model.DragLocalState

class AnswerDropListener(private val view: View, val position: Int,
                         val logEnabled: Boolean, val answerConsumer: AnswerConsumer) {

    init {
        attachToView(view)
    }

    private fun attachToView(view: View) {
        view.setOnDragListener { v, dragEvent ->
            when(dragEvent.action) {
                DragEvent.ACTION_DRAG_STARTED -> {
                    Log.e("AnswerDropListener", "ACTION_DRAG_STARTED $position")
                }
                DragEvent.ACTION_DRAG_ENTERED -> {
                    Log.e("AnswerDropListener", "ACTION_DRAG_ENTERED $position")
                }
                DragEvent.ACTION_DRAG_EXITED -> {
                    Log.e("AnswerDropListener", "ACTION_DRAG_EXITED $position")

                }
                DragEvent.ACTION_DRAG_ENDED -> {
                    Log.e("AnswerDropListener", "ACTION_DRAG_ENDED $position")
                }
                DragEvent.ACTION_DROP -> {
                    Log.e("AnswerDropListener", "ACTION_DROP $position")
                }
            }
            // Returning false from ACTION_DRAG_STARTED tells the platform to send this view
            // nothing more for that drag, so a slot that is not free never receives the drop.
            if(dragEvent.action != DragEvent.ACTION_DROP) {
                answerConsumer.isFree()
            } else {
                answerConsumer.consumeAnswer(((dragEvent.localState as DragLocalState).answerIndex))
                ((dragEvent.localState as DragLocalState).isDropped) = true
                true
            }
        }
    }


}
