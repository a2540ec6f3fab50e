/*
 * Shows a list of image options as RecyclerView cells that accept dropped answers. Each cell shows
 * its placed answer with a colored border, and a placed answer can be dragged off again. The
 * adapter holds two lists, options and answers, which fill loads. On each bind a cell gets an
 * AnswerConsumer that finds the dropped answer by optionIndex, records it on the option and
 * reports it to AnswerGameListener. setAnswerResult and revertAnswer change option state and then
 * redraw every cell with notifyDataSetChanged.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerConsumer
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDetachListener
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDropListener
import com.aldenor.orpheodroidui.stop.draganddrop.BorderedImage
import com.aldenor.orpheodroidui.stop.draganddrop.SimpleStartDragBehavior
import com.aldenor.orpheodroidui.stop.draganddrop.SourceDrag
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.peldavik.fontainebleau.draganddrop.view_model.ImageOption

class OptionsAdapter(val listener: AnswerGameListener) : RecyclerView.Adapter<OptionsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Replaced on every bind, and set to null once the cell has taken an answer.
         */
        var listener: AnswerDropListener? = null
    }

    var options = listOf<ImageOption>()
    var answers = listOf<ImageAnswer>()

    /**
     * setColors changes these without redrawing, so the new colors show only on the next bind.
     */
    protected var colorRightAnswer = Color.GREEN
    protected var colorWrongAnswer = Color.RED

    override fun getItemCount(): Int {
        return options.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.stop_draganddrop_option_cell, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = options[position]
        val itemView = holder.itemView
        val imageView = itemView.findViewById<ImageView>(R.id.image)!!
        imageView.setImageBitmap(option.image)

        val answerConsumer = object : AnswerConsumer {
            override fun isRightAnswer(answerIndex: Int): Boolean {
                // answerIndex is matched against each answer's optionIndex, and first throws
                // NoSuchElementException when nothing matches. The answer is stored on the option
                // before the listener is asked, so even a check leaves userAnswer set.
                val answer = answers.first { it.optionIndex == answerIndex }
                option.userAnswer = answer
                return listener.checkAnswer(option, answer)
            }

            override fun isFree(): Boolean {
                return option.userAnswer == null
            }

            override fun consumeAnswer(answerIndex: Int) {
                val answer = answers.first { it.optionIndex == answerIndex }
                option.userAnswer = answer
                listener.processAnswer(option, itemView.findViewById(R.id.userAnswerImageView)!!)
                // The rebind that notifyDataSetChanged triggers builds a fresh AnswerDropListener
                // for this cell.
                holder.listener = null
                notifyDataSetChanged()
            }
        }

        // Built on every bind, so the consumer always works on the option at this position.
        holder.listener = AnswerDropListener(itemView, position, logEnabled = false, answerConsumer = answerConsumer)

        val userAnswerImageView = itemView.findViewById<ImageView>(R.id.userAnswerImageView)!!
        // Three display states: a right answer replaces the option image with its bordered
        // imageResult and hides the overlay; a wrong answer shows the answer image in the overlay
        // and borders the option in the wrong color; no answer hides the overlay and draws a
        // transparent border.
        if (option.userAnswer != null) {
            userAnswerImageView.visibility = View.VISIBLE
            if (option.isRight) {
                imageView.setImageBitmap(BorderedImage.withBorder(option.userAnswer!!.imageResult, colorRightAnswer, itemView.context.resources))
                userAnswerImageView.setImageBitmap(null)
                userAnswerImageView.visibility = View.GONE
                userAnswerImageView.setOnTouchListener(null)
            } else if (!option.isRight) {
                userAnswerImageView.setImageBitmap(option.userAnswer!!.image)
                imageView.setImageBitmap(BorderedImage.withBorder(option.image, colorWrongAnswer, itemView.context.resources))
            }

            // The placed answer can be dragged away again
            SourceDrag(
                    userAnswerImageView,
                    "OptionsAdapter($position)",
                    option.userAnswer!!,
                    object : AnswerDetachListener {
                        override fun getShadowView(view: View): View {
                            return view
                        }

                        // Holds the answer removed when a drag starts, so a cancelled drag can put
                        // it back.
                        private var detachedUserAnswer: ImageAnswer? = null

                        override fun answerDetached() {
                            // Clearing userAnswer and redrawing makes the cell free again, so
                            // isFree reports true while the drag is in progress.
                            detachedUserAnswer = option.userAnswer
                            option.userAnswer = null
                            notifyDataSetChanged()
                        }

                        // Restores the earlier answer and reports it to the listener again, as if
                        // it had just been dropped.
                        override fun dragCanceled() {
                            option.userAnswer = detachedUserAnswer
                            listener.processAnswer(option, itemView.findViewById(R.id.userAnswerImageView)!!)
                            notifyDataSetChanged()
                        }
                    },
                    SimpleStartDragBehavior()
            )
        } else {
            userAnswerImageView.setImageBitmap(null)
            userAnswerImageView.visibility = View.GONE
            imageView.setImageBitmap(BorderedImage.withBorder(option.image, Color.TRANSPARENT, itemView.context.resources))
        }
    }

    /**
     * Here optionIndex is compared with each option's answerIndex, and first throws
     * NoSuchElementException when none matches.
     */
    fun setAnswerResult(right: Boolean, optionIndex: Int) {
        val option = options.first { it.answerIndex == optionIndex }
        option.isRight = right
        notifyDataSetChanged()
    }


    fun fill(gameAsset: GameAsset, optionsRaw: List<OptionRaw>, answersRaw: List<Int>) {
        // Builds new view-model lists with no answers placed; each !! throws if an asset entry has
        // no image.
        answers = gameAsset.answer.map { ImageAnswer(it.image!!, it.imageResult!!, it.optionIndex, false) }
        options = gameAsset.option.map { ImageOption(it.image!!, it.answerIndex, null, false) }

        // Saved state replaces the defaults only when it is non-empty. Answers are converted first
        // because the option conversion uses the converted answers.
        if (answersRaw.isNotEmpty())
            answers = GameHelper.convertDetachedAnswers(answersRaw, answers)

        if (optionsRaw.isNotEmpty())
            options = GameHelper.convertOptionState(optionsRaw, options, answers)

        notifyDataSetChanged()
    }

    fun revertAnswer(option: ImageOption) {
        // Clearing both fields returns the option to the no-answer display on the next bind.
        options.first { it.answerIndex == option.answerIndex }.userAnswer = null
        options.first { it.answerIndex == option.answerIndex }.isRight = false
        notifyDataSetChanged()
    }

    fun setColors(colorRightAnswer: Int, colorWrongAnswer: Int) {
        this.colorRightAnswer = colorRightAnswer
        this.colorWrongAnswer = colorWrongAnswer
    }
}
