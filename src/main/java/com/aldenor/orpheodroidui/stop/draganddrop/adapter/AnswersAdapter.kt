/*
 * Binds a list of answer images to RecyclerView cells and tracks which answers have been dragged
 * out. fill builds the list from a game asset and reapplies saved detached indexes. Each bound
 * image gets a SourceDrag whose listener flips the answer's detached flag and refreshes the whole
 * list. A detached answer shows an empty image until answerReturned or returnAnswer clears its
 * flag by optionIndex.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.support.v7.widget.RecyclerView

import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.draganddrop.AnimationState
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDetachListener
import com.aldenor.orpheodroidui.stop.draganddrop.ScrollableStartDragBehavior
import com.aldenor.orpheodroidui.stop.draganddrop.SourceDrag
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import kotlinx.android.synthetic.main.stop_draganddrop_answer_cell.view.*

class AnswersAdapter(val animationState : AnimationState) : RecyclerView.Adapter<AnswersAdapter.ViewHolder>() {

    // Replaced as a whole by fill; the detached flag on each element is the state the cells
    // render.
    var options: List<ImageAnswer> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.stop_draganddrop_answer_cell, parent, false))

    override fun getItemCount(): Int = options.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.e("BIND-VIEW", "position $position holder id ${holder.itemView.hashCode()}")
        val option = options[position]
        holder.itemView.image.setImageBitmap(option.image)

        // Drag handling is wired once per image: SourceDrag tags the image it attaches to "SourceDrag".
        if (holder.itemView.image.tag != "SourceDrag") {
            // The listener's callbacks change the captured option and refresh every cell, not just
            // this position.
            SourceDrag(holder.itemView.image, "AnswerAdapter($position)", option, object: AnswerDetachListener {
                override fun dragCanceled() {
                    option.detached = false
                    notifyDataSetChanged()
                }

                override fun getShadowView(view: View): View {
                    return view.findViewById(R.id.image)!!
                }

                override fun answerDetached() {
                    option.detached = true
                    notifyDataSetChanged()
                }
            }, ScrollableStartDragBehavior(holder.itemView.context, animationState))
        }
        // Runs after the bitmap was already set above, so a detached answer's cell ends with no
        // image.
        if (option.detached)
            holder.itemView.image.setImageBitmap(null)
        else
            holder.itemView.image.setImageBitmap(option.image)
    }

    // answersRaw holds the optionIndex values of answers saved as detached; an empty list leaves
    // every answer attached as built.
    fun fill(gameAsset: GameAsset, answersRaw: List<Int>) {
        val list = gameAsset.answer.map { ImageAnswer(it.image!!, it.imageResult!!, it.optionIndex, false) }
        this.options = list

        if (answersRaw.isNotEmpty())
            // convertDetachedAnswers changes the same list in place and returns it, so options
            // keeps the same instances.
            options = GameHelper.convertDetachedAnswers(answersRaw, list)


        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // first throws NoSuchElementException when no answer has this optionIndex.
    fun answerReturned(index: Int) {
        this.options.first { it.optionIndex == index }.detached = false
        notifyDataSetChanged()
    }

    // Same as answerReturned, matched through the given answer's optionIndex.
    fun returnAnswer(answer: ImageAnswer) {
        this.options.first { answer.optionIndex == it.optionIndex }.detached = false
        notifyDataSetChanged()
    }
}
