/*
 * The action run when a drag should begin. It installs the SourceDrag callback on the view and
 * builds a 130 dp shadow from a copy of the shadow view's bitmap. It then starts the platform
 * drag, with the option index as clip text and a fresh DragLocalState that is not yet dropped.
 * Finally it reports the answer as detached.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.ClipData
import android.graphics.drawable.BitmapDrawable
import android.util.TypedValue
import android.view.View

import com.aldenor.orpheodroidui.stop.draganddrop.view_model.DragLocalState

internal class StartDragAction(val touch:SourceDragTouchListener, val v: View): () -> Unit {


    override operator fun invoke() {
        // Must come before startDrag, because a view receives ACTION_DRAG_STARTED and later events
        // only if it has a listener when the drag begins.
        v.setOnDragListener(touch.dragListener)

        val scaledView = (touch.sourceDrag.listener.getShadowView(touch.view) as ScaledView)
        val bitmap = (scaledView.drawable as BitmapDrawable).bitmap
        // An immutable copy; the !! throws if the bitmap reports no config.
        val copy = bitmap.copy(bitmap.config!!, false)
        // Converts 130 dp to pixels; for example, at a density of 2.0 this gives 260 px.
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 130f,
            touch.view.resources
                .displayMetrics
        ).toInt()
        val dragShadow = View(touch.view.context)
        // The shadow view is never laid out, so with left and top at 0 these bounds give it a
        // px-by-px size for DragShadowBuilder to use.
        dragShadow.right = px
        dragShadow.bottom = px
        dragShadow.background =
            BitmapDrawable(copy)
        val data = ClipData.newPlainText(
            "index",
            touch.sourceDrag.option.optionIndex.toString()
        )
        val builder = View.DragShadowBuilder(dragShadow)



        touch.view.startDrag(
            data,  // data to be dragged
            builder,  // drag shadow builder
            DragLocalState(
                touch.view,
                false,
                touch.sourceDrag.option.optionIndex
            ),  // local data about the drag and drop operation
            0 // no flags
        )
        touch.sourceDrag.listener.answerDetached()

    }

}
