/*
 * Converts game state between live view-model objects and plain saved forms. Options become
 * OptionRaw records, and detached answers become lists of optionIndex. The convert methods rebuild
 * that state onto existing objects.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.peldavik.fontainebleau.draganddrop.view_model.ImageOption

class GameHelper {
    companion object {
        /**
         * Keeps each option's answerIndex and correctness, plus the chosen answer's optionIndex,
         * which is null when no answer is placed.
         */
        fun getOptionsState(optionsList: List<ImageOption>): ArrayList<OptionRaw> {
            return ArrayList(optionsList.map { OptionRaw(it.answerIndex, it.userAnswer?.optionIndex, it.isRight) })
        }

        fun convertOptionState(rawOptionList: List<OptionRaw>, imageOptionList: List<ImageOption>, answerList: List<ImageAnswer>): List<ImageOption> {
            val list = ArrayList<ImageOption>()
            rawOptionList.forEach { raw ->
                val option = imageOptionList.filter { it.answerIndex == raw.answerIndex }.first()
                option.isRight = raw.isRight
                option.userAnswer = answerList.firstOrNull { it.optionIndex == raw.userAnswerIndex }
                list.add(option)
            }
            return list
        }

        /**
         * Example: answers with optionIndex 0, 1 and 2 where only 2 is detached give [2].
         */
        fun getDetachedAnswers(answerList: List<ImageAnswer>): ArrayList<Int> {
            return ArrayList(answerList.filter { it.detached }.map { it.optionIndex })
        }

        /**
         * Overwrites every answer's flag, so indexes absent from rawDetached become attached;
         * returns the same list.
         */
        fun convertDetachedAnswers(rawDetached: List<Int>, answerList: List<ImageAnswer>): List<ImageAnswer> {
            answerList.forEach {
                it.detached = rawDetached.contains(it.optionIndex)
            }
            return answerList
        }



    }
}
