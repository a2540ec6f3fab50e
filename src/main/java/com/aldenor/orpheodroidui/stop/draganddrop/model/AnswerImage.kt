/*
 * Holds two optional bitmaps and the option index they belong to.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.model

import android.graphics.Bitmap

data class AnswerImage(val image: Bitmap?, val imageResult: Bitmap?, val optionIndex: Int)
