/*
 * Holds a dragged view, its answer index and its dropped flag.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view_model

import android.view.View

data class DragLocalState(
        val view: View,
        var isDropped: Boolean = false,
        val answerIndex: Int)
