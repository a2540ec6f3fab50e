/*
 * Makes a view the drag source for one ImageAnswer option. Construction installs a
 * SourceDragTouchListener that carries the drag-event callback built here, and tags the view.
 * StartDragAction puts that callback on the view when a drag begins. When the drag that started at
 * this view ends, the callback removes itself and calls listener.dragCanceled() unless a drop
 * target has marked the shared state as dropped.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.util.Log
import android.view.DragEvent
import android.view.View

import com.aldenor.orpheodroidui.stop.draganddrop.view_model.DragLocalState
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer

class SourceDrag(view: View, val name: String, val option: ImageAnswer,
                 val listener: AnswerDetachListener, val startDragBehaviour: StartDragBehaviour) {

    init {

        attachToView(view)
        Log.e("INIT", "SourceDrad $name")

    }

    private fun attachToView(view: View) {

        val dragListener:(View, DragEvent) -> Boolean = fun(v: View, dragEvent: DragEvent): Boolean {
            when(dragEvent.action) {
                DragEvent.ACTION_DRAG_STARTED -> {
                    Log.e("\\/", "ACTION_DRAG_STARTED SourceDrag $name")

                }
                DragEvent.ACTION_DRAG_ENTERED -> {
                    Log.e("\\/", "ACTION_DRAG_ENTERED SourceDrag $name")
                }
                DragEvent.ACTION_DRAG_EXITED -> {
                    Log.e("\\/", "ACTION_DRAG_EXITED SourceDrag $name")

                }
                DragEvent.ACTION_DRAG_ENDED  -> {
                    Log.e("\\/", "ACTION_DRAG_ENDED SourceDrag $name")
                }
                DragEvent.ACTION_DROP -> {
                    Log.e("\\/", "ACTION_DROP SourceDrag $name")
                }
            }
            // Each drag this callback sees must carry a DragLocalState as its local state, or this
            // cast throws.
            val localState = (dragEvent.localState as DragLocalState)

            // ACTION_DRAG_ENDED reaches every view that took part, so comparing the state's view
            // limits the cleanup to the drag that began here.
            if(dragEvent.action == DragEvent.ACTION_DRAG_ENDED && localState.view == view) {
                // After removal the view ignores further drags until StartDragAction installs the
                // callback again.
                v.setOnDragListener(null)
               if(!localState.isDropped) {
                    listener.dragCanceled()
               }
            }
            // Returning true for every action keeps the view receiving events for the whole drag,
            // including ACTION_DRAG_ENDED.
            return true
        }
        // Every behaviour gets the view's touches; startDragBehaviour decides when the drag starts.
        view.setOnTouchListener(SourceDragTouchListener(this, dragListener, view))
        view.setTag("SourceDrag")

    }

}
