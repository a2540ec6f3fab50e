/*
 * Declares callbacks that take an option together with either a placeholder image view to process
 * or an answer to check, returning a Boolean.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.widget.ImageView

import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.peldavik.fontainebleau.draganddrop.view_model.ImageOption

interface AnswerGameListener {
    fun processAnswer(option: ImageOption, imagePlaceholder: ImageView)
    fun checkAnswer(option: ImageOption, answer: ImageAnswer): Boolean
}
