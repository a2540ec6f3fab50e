/*
 * Groups the mutable lists of target images and answer images together.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.model

data class GameAsset(val option: MutableList<TargetImage>, val answer: MutableList<AnswerImage>)
