/*
 * Pairs an optional bitmap with the index of its answer.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.model

import android.graphics.Bitmap

data class TargetImage(val image: Bitmap?, val answerIndex: Int)
