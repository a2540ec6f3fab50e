/*
 * The game screen's contract for GamePresenter: progress display, rendering the game and each drop
 * result, reverting wrong drops, redirecting on completion, and filling the action bar and
 * question. context() supplies the Context used for persistence and downloads.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.content.Context
import android.widget.ImageView

import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.peldavik.fontainebleau.draganddrop.view_model.ImageOption

interface GameView {
    fun showProgress()
    fun hideProgress()
    fun context(): Context
    fun renderGame(gameAsset: GameAsset)
    fun redirectToBravo()
    fun renderResult(isRight: Boolean, optionIndex: Int)
    fun revertResult(option: ImageOption, answer: ImageAnswer, imageView: ImageView): Any
    fun freeze()
    fun fillActionBar(keycode: String?,displayKeycode : Boolean)
    fun setQuestion(question: String)
}
