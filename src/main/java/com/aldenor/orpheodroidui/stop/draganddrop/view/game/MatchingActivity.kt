/*
 * Runs a drag-and-drop matching game for a stop, acting as the view that GamePresenter drives
 * through the GameView callbacks: it sets the question, fills both adapters, shows each result and
 * leaves for MatchingAnswerActivity. OptionsAdapter shows the drop targets and right or wrong
 * colours, and AnswersAdapter holds the draggable answers. The AnimationState flag is shared with
 * AnswersAdapter and lets only one return animation run at a time. onCreate must restore the raw
 * option and answer lists and the audio position before presenter.loadGame, because the
 * presenter's later renderGame call fills the adapters from those lists.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.navigation.OrpheoActionBar
import com.aldenor.orpheodroidui.stop.StopActivity
import com.aldenor.orpheodroidui.stop.draganddrop.AnimationState
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerConsumer
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDropListener
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.AnswerGameListener
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.AnswersAdapter
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.GameHelper
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.OptionsAdapter
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view.answer.MatchingAnswerActivity
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.peldavik.fontainebleau.draganddrop.view_model.ImageOption
import kotlinx.android.synthetic.main.activity_matching.*

class MatchingActivity: StopActivity(), AnswerGameListener,
        GameView{
    // Set in initToolbar during onCreate, so fillActionBar and any other use must come after it.
    protected lateinit var actionBar: OrpheoActionBar
    // -1 when no audio position was saved; otherwise it holds the player position written by
    // onSaveInstanceState and is passed to loadGame.
    protected var previousPosition = -1
    protected var isPlaying = true
    // isAnimated is set true by freeze and while animateBack runs, and set false by
    // revertAnswerResult and when the return animation ends or is cancelled.
    private val animationState = AnimationState()

    // Defaults used when the theme gives no colour; colorsInit may replace them before they reach
    // optionsAdapter.
    protected var colorRightAnswer = Color.GREEN
    protected var colorWrongAnswer = Color.RED



    // Built with this activity as its listener, so option events come back through revertResult
    // and the GameView methods below.
    private val optionsAdapter = OptionsAdapter(this)



    // Called through AnswerGameListener when a dropped answer must go back; the work is in
    // revertAnswerResult.
    override fun revertResult(option: ImageOption, answer: ImageAnswer, imageView: ImageView) {
        revertAnswerResult(option,answer,imageView)
    }

    private val answersAdapter = AnswersAdapter(animationState)

    override fun context(): Context {
       return this
    }

    // The presenter's view is set in onCreate before loadGame, so its callbacks can reach this
    // activity.
    private val presenter = GamePresenter()
    // Empty on a fresh start; after recreation they hold the state from GameHelper and are passed
    // unchanged to both adapters in renderGame.
    private var optionsRaw:MutableList<OptionRaw> = mutableListOf()
    private var answersRaw:MutableList<Int> = mutableListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.apply {
            // The !! throws if a key is missing, but onSaveInstanceState writes both keys every
            // time.
            optionsRaw = getParcelableArrayList<OptionRaw>(RAW_OPTION)!!
            answersRaw = getIntegerArrayList(RAW_ANSWER)!!
        }


        setContentView(R.layout.activity_matching)
        initToolbar()

        // These keys exist only if a media player existed when state was saved, so the defaults -1
        // and true stay otherwise.
        if(savedInstanceState != null){
            if (savedInstanceState.containsKey("PreviousPosition")) {
                previousPosition = savedInstanceState.getInt("PreviousPosition")
            }
            if (savedInstanceState.containsKey("IsPlaying")) {
                isPlaying = savedInstanceState.getBoolean("IsPlaying")
            }
        }

        colorsInit()

        presenter.setView(this)
        // Colours the answers panel only when the theme defines this property.
        if (ThemeManager.getInstance().getProperty("theme_quizz_color_tabs_propositions") != null)
            answersRelativeLayout.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_quizz_color_tabs_propositions")!!)
        /**
        options recycleview
         */
        val optionsHorizontal = resources.getBoolean(R.bool.optionsRecycleViewHorizontal)
        // The bool resource picks the grid width: false gives 2 columns, true gives 4.
        if(!optionsHorizontal){
            optionsRecyclerView.layoutManager = GridLayoutManager(this, 2) // number of columns
        }
        else if (optionsHorizontal){
            optionsRecyclerView.layoutManager = GridLayoutManager(this, 4) // number of columns
        }
        optionsRecyclerView.adapter = optionsAdapter

        /**answers recycleview
         */
        val answersHorizontal = resources.getBoolean(R.bool.answerRecycleViewHorizontal)
        // The answers list scrolls horizontally or vertically according to its own bool resource.
        if(answersHorizontal){

            answersRecyclerView.layoutManager = LinearLayoutManager(this,RecyclerView.HORIZONTAL,false)
        }
        else if (!answersHorizontal){
            answersRecyclerView.layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)

        }
        answersRecyclerView.adapter = answersAdapter
        //configuring recycleviews
        answersRecyclerView.recycledViewPool.setMaxRecycledViews(0, 100)
        optionsRecyclerView.recycledViewPool.setMaxRecycledViews(0, 100)
        // an answer dropped on the background goes back to the answers list
        AnswerDropListener(wrapperRelativeLayout, -1, true, object : AnswerConsumer {
            override fun consumeAnswer(answerIndex:Int) {
                answersAdapter.answerReturned(answerIndex)
            }
            override fun isFree(): Boolean {
                return true
            }
            override fun isRightAnswer(answerIndex: Int): Boolean {

                return true
            }})

        // Runs last, once both recycler views have adapters and the raw lists are restored.
        presenter.loadGame(mStop, mTour, previousPosition)
    }
    // Runs before loadGame, so optionsAdapter has its colours before any result is shown.
    private fun colorsInit(){
        // get the color
        if (ThemeManager.getInstance().getProperty("theme_quizz_color_right_answer") != null) {
            colorRightAnswer = ThemeManager.getInstance().getProperty("theme_quizz_color_right_answer")!!
        }

        if (ThemeManager.getInstance().getProperty("theme_quizz_color_wrong_answer") != null) {
            colorWrongAnswer = ThemeManager.getInstance().getProperty("theme_quizz_color_wrong_answer")!!
        }
        optionsAdapter.setColors(colorRightAnswer,colorWrongAnswer)
    }
    // The stop title is the first title; fillActionBar may replace it once the keycode is known.
    private fun initToolbar() {
        this.actionBar = OrpheoActionBar(this,this,supportActionBar)
        actionBar.setTitle(mStop.title)
        actionBar.displayBack(true)

    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Stores the answers still detached and the state of each option, which onCreate reads
        // back into answersRaw and optionsRaw.
        savedInstanceState.putIntegerArrayList(RAW_ANSWER,GameHelper.getDetachedAnswers(answersAdapter.options))
        savedInstanceState.putParcelableArrayList(RAW_OPTION,GameHelper.getOptionsState(optionsAdapter.options))
        // The audio state that onCreate reads back; a released player (audio ended) has none
        try {
            // If reading the player throws IllegalStateException, the audio keys are skipped and
            // the rest of the bundle is still saved.
            presenter.mediaPlayer?.let {
                savedInstanceState.putInt("PreviousPosition", it.currentPosition)
                savedInstanceState.putBoolean("IsPlaying", it.isPlaying)
            }
        } catch (e: IllegalStateException) {
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is destroyed after the activity's own teardown.
        presenter.destroy()
    }

    override fun setQuestion(question: String) {
        questionTextView.text= question
    }

    override fun renderGame(gameAsset: GameAsset) {
       // Both adapters get the same answersRaw, so placed answers and answers still in the list
       // come from one saved state.
       optionsAdapter.fill(gameAsset,optionsRaw,answersRaw)
       answersAdapter.fill(gameAsset,answersRaw)
    }

    override fun processAnswer(option: ImageOption, imageView: ImageView) {
       presenter.newAnswer(option,optionsAdapter.options,imageView)
    }

    override fun checkAnswer(option: ImageOption, answer: ImageAnswer): Boolean {
          return presenter.checkAnswer(option,answer)
    }


    override fun renderResult(isRight: Boolean,optionIndex:Int){
        optionsAdapter.setAnswerResult(isRight,optionIndex)
    }
    // The new and clear-top flags start the answer screen as the top of a task; the presenter is
    // destroyed before this activity finishes.
    override fun redirectToBravo() {
        val intent = MatchingAnswerActivity.getCallingIntent(this, mStop.id)
        intent.putExtra(MatchingAnswerActivity.STOP_ID, mStop.id)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        presenter.destroy()

        finish()
    }

    // A set flag makes animateBack return at once, so no answer can fly back after the game is
    // frozen.
    override fun freeze() {
        animationState.isAnimated().set(true)
    }

    override fun finishActivity() {
        finish()
    }

    override fun pause() {
    }

    override fun resume() {
    }

    // The checks run in order and the last match wins. With keycode "A1", title "Park",
    // keycode-as-title true and displayKeycode true, the title ends as "A1 - Park". A null keycode
    // leaves the title unchanged.
    override fun fillActionBar(keycode: String?, displayKeycode: Boolean) {
        if (keycode != null && resources.getBoolean(R.bool.title_use_keycode_instead_of_title))
            actionBar.setTitle(keycode)

        if (keycode != null && resources.getBoolean(R.bool.title_display_keycode_before_title))
            actionBar.setTitle(keycode + " - " + mStop.title)

        if (keycode != null && displayKeycode)
            actionBar.setTitle(keycode + " - " + mStop.title)

    }
    override fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progressBar.visibility = View.GONE
    }



     // Clears the flag first so animateBack still runs after freeze or an unfinished earlier
     // animation.
     fun revertAnswerResult(option: ImageOption, answer: ImageAnswer, imageView: ImageView) {
         animationState.isAnimated().set(false)
         animateBack(imageView, answer, option)
     }
    // Screen coordinates of this view's top-left corner, used to place views across different
    // layouts.
    fun View.getPointOnScreen(): Point {
        val location = IntArray(2)
        getLocationOnScreen(location)
        return Point(location[0], location[1])
    }

    // A copy of the answer image is laid over the wrapper where the user dropped it, moved toward
    // the answers panel, then removed. Start (300,800) with the wrapper at (0,200) gives margins
    // 300 and 600.
    fun animateBack(userAnswerImageView: ImageView, answer: ImageAnswer, option: ImageOption) {
        if (animationState.isAnimated().get())
            return

        animationState.isAnimated().set(true)

        val animationHorizontal =resources.getBoolean(R.bool.animationHorizontal)
            //picture the user bring to the answer
            val imgView = ImageView(this)
            imgView.setImageBitmap(answer.image)

            val start = userAnswerImageView.getPointOnScreen() // position at the origin of the animation

            val end = wrapperRelativeLayout.getPointOnScreen() // position of the wrapper layout

            val layoutParams = RelativeLayout.LayoutParams(userAnswerImageView.width, userAnswerImageView.height)
            layoutParams.leftMargin = start.x - end.x
            layoutParams.topMargin = start.y - end.y
            imgView.layoutParams = layoutParams

            wrapperRelativeLayout.addView(imgView)
            val animator: ObjectAnimator


            if (animationHorizontal) {
                // A new view has zero translation, so the move starts at the placed spot and goes
                // to the answers panel's offset on the configured axis.
                animator = ObjectAnimator.ofFloat(imgView, "translationX", imgView.translationY, (answersRelativeLayout.getPointOnScreen().x - start.x).toFloat())
            } else {
                animator = ObjectAnimator.ofFloat(imgView, "translationY", imgView.translationX, (answersRelativeLayout.getPointOnScreen().y - start.y).toFloat())
            }
            // The move waits 500 ms and then takes 100 ms.
            animator.startDelay = 500
            animator.duration = 100

            // Cancel and end do the same cleanup, so the overlay is removed, the answer goes back
            // to the list and the flag is cleared either way.
            animator.addListener(object : Animator.AnimatorListener {

                override fun onAnimationCancel(animation: Animator) {
                    wrapperRelativeLayout.removeView(imgView)
                    answersAdapter.returnAnswer(answer)

                    this@MatchingActivity.animationState.isAnimated().set(false)
                }

                override fun onAnimationEnd(animation: Animator) {
                    wrapperRelativeLayout.removeView(imgView)
                    answersAdapter.returnAnswer(answer)
                    this@MatchingActivity.animationState.isAnimated().set(false)
                }

                override fun onAnimationRepeat(animation: Animator) {}

                // The option loses its answer as soon as the animation starts.
                override fun onAnimationStart(animation: Animator) {
                    optionsAdapter.revertAnswer(option)

                }
            })

            animator.start()

    }


    // Bundle keys shared by onCreate and onSaveInstanceState, and an intent builder that puts the
    // stop id under STOP_ID.
    companion object {
        val STOP_ID = "stop"
        val RAW_OPTION = "RAW_OPTION"
        val RAW_ANSWER= "RAW_ANSWER"

        fun getCallingIntent(context: Context, stopId: String): Intent {
            val intent = Intent(context, MatchingActivity::class.java)
            intent.putExtra(STOP_ID, stopId)
            return intent
        }
    }

}
