/*
 * Contract the presenter calls for a context and for showing the answer image, which may be empty.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.answer

import android.content.Context
import android.graphics.Bitmap

import com.aldenor.orpheodroidui.stop.draganddrop.Optional

interface MatchingAnswerView {
    fun context(): Context

    fun renderImage(bitmapOptional: Optional<Bitmap>)
}
