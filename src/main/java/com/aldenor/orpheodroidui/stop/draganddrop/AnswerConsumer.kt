package com.aldenor.orpheodroidui.stop.draganddrop

/**
 * Drop target logic, asked by AnswerDropListener. answerIndex is the optionIndex of the dragged
 * answer (DragLocalState.answerIndex).
 */
interface AnswerConsumer {
    fun isRightAnswer(answerIndex: Int): Boolean
    /**
     * Whether the target still accepts an answer. A false on ACTION_DRAG_STARTED keeps the target
     * out of that drag.
     */
    fun isFree(): Boolean
    /**
     * Called on ACTION_DROP with the dropped answer.
     */
    fun consumeAnswer(answerIndex: Int)
}
