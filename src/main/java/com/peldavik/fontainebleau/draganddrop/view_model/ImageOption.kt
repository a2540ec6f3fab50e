/*
 * Pairs an image with its expected answer index, the user's answer and a correctness flag.
 */
package com.peldavik.fontainebleau.draganddrop.view_model

import android.graphics.Bitmap
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer

/**
 * Equality and hashCode cover the mutable userAnswer and isRight too.
 */
data class ImageOption(val image: Bitmap, val answerIndex: Int,
                       var userAnswer: ImageAnswer?, var isRight:Boolean)
