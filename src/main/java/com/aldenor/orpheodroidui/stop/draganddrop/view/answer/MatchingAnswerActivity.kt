/*
 * Shows the answer screen of a drag-and-drop matching stop. onCreate restores the saved audio
 * position and playing flag, builds the action bar, fills the texts and title from the stop's
 * properties, then registers itself with the presenter and asks it to load the answer for mStop,
 * mTour and the restored position. The presenter answers through the MatchingAnswerView callbacks:
 * renderImage hides the progress bar and shows the bitmap, and finishActivity closes the screen.
 * onSaveInstanceState reads the presenter's media player so that a recreated activity can pass the
 * position back to loadAnswer.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.answer

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.navigation.OrpheoActionBar
import com.aldenor.orpheodroidui.stop.StopActivity
import com.aldenor.orpheodroidui.stop.draganddrop.Optional

class MatchingAnswerActivity : StopActivity(), MatchingAnswerView {



    /**
     * Each activity instance makes its own presenter, so audio state survives recreation only
     * through the saved bundle.
     */
    private val presenter = MatchingAnswerPresenter()


    protected lateinit var actionBar: OrpheoActionBar
    /**
     * Stays -1 when the bundle holds no saved position, and is then passed as-is to loadAnswer.
     */
    protected var previousPosition = -1
    protected var isPlaying = true
    /**
     * Green unless the theme defines a banner color, which initUi uses instead.
     */
    protected var colorBannerRightAnswer = Color.GREEN




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set view layout
        this.setContentView(R.layout.stop_draganddrop_matching_answer)

        // Each key is checked on its own because onSaveInstanceState may write none, or only the
        // position, of them.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("PreviousPosition")) {
                previousPosition = savedInstanceState.getInt("PreviousPosition")
            }
            if (savedInstanceState.containsKey("IsPlaying")) {
                isPlaying = savedInstanceState.getBoolean("IsPlaying")
            }
        }

        // Init UI
        this.initBar()
        // Must follow initBar, because initUi sets titles on the lateinit actionBar and would
        // throw if it were still unset.
        this.initUi()

        // The view is set before loadAnswer so the presenter's callbacks have somewhere to go.
        this.presenter.setView(this)

        this.presenter.loadAnswer(this.mStop, this.mTour,  this.previousPosition)
    }


    /**
     * Initialise ui
     */
    private fun initUi() {
        // If several properties carry a keycode, the last one in the list wins.
        var keycode: String? = null
        var displayKeycode = false
        if (this.mStop.propertySet != null && this.mStop.propertySet.list != null) {
            for (property in this.mStop.propertySet.list) {
                // Both spellings of the property name fill the same text view.
                if (property.name.equals("mathcing_answer_text", ignoreCase = true) || property.name.equals("matching_answer_text", ignoreCase = true)) {
                    val twAnswer = findViewById<View>(R.id.answerTextView) as TextView
                    twAnswer.text = property.property
                }

                if (property.name.equals("matching_answer_message", ignoreCase = true)) {
                    val twAnswer = findViewById<View>(R.id.answerMessageTextView) as TextView
                    twAnswer.text = property.property
                }

                if (property.name.equals("keycode", ignoreCase = true) || property.name.equals("poi_keycode", ignoreCase = true)) {
                    keycode = property.property
                }

                if (property.name.equals("poi_display_keycode", ignoreCase = true)) {
                    displayKeycode = java.lang.Boolean.parseBoolean(property.property)
                }
            }
        }

        // The three checks run in order and later ones overwrite earlier titles; with keycode "12"
        // and both resource flags true, the final title is "12 - " plus the stop title.
        if (keycode != null && resources.getBoolean(R.bool.title_use_keycode_instead_of_title)) {
            this.actionBar.setTitle(keycode)
        }

        if (keycode != null && resources.getBoolean(R.bool.title_display_keycode_before_title)) {
            this.actionBar.setTitle(keycode + " - " + this.mStop.title)
        }

        if (keycode != null && displayKeycode) {
            this.actionBar.setTitle(keycode + " - " + this.mStop.title)
        }

        val progressBar = findViewById<View>(R.id.answerProgressBar) as ProgressBar
        // Starts hidden here, and renderImage hides it again when an image arrives.
        progressBar.visibility = View.GONE

        // Set color banner success if the theme defines one
        if (ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer") != null) {
            // The theme property is read a second time here and asserted non-null.
            colorBannerRightAnswer = ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer")!!
            val twAnswerMessage = findViewById<View>(R.id.answerMessageTextView) as TextView
            twAnswerMessage.setBackgroundColor(colorBannerRightAnswer)
        }
    }


    /**
     * Initialise bar
     */
    private fun initBar() {
        this.actionBar = OrpheoActionBar(this, this, this.supportActionBar)
        this.actionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this.applicationContext, "app_name_title_bar"))
        // Replaces the translated app title set on the line above.
        this.actionBar.setTitle(this.mStop.title)
        this.actionBar.displayBack(true)
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The audio state that onCreate reads back; a released player (audio ended) has none
        try {
            // With no player, nothing is written and onCreate keeps -1 and true.
            presenter.mediaPlayer?.let {
                outState.putInt("PreviousPosition", it.currentPosition)
                // If the player throws IllegalStateException here, the position already written
                // stays and only the playing flag falls back to its default.
                outState.putBoolean("IsPlaying", it.isPlaying)
            }
        } catch (e: IllegalStateException) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy so the presenter can clean up its own resources.
        this.presenter.destroy()
    }


    override fun context(): Context {
        return this
    }


    override fun renderImage(bitmapOptional: Optional<Bitmap>) {
        val progressBar = findViewById<View>(R.id.answerProgressBar) as ProgressBar
        // The bitmap may be null, and setImageBitmap(null) then clears the image view.
        progressBar.visibility = View.GONE

        (findViewById<View>(R.id.answerImageView) as ImageView).setImageBitmap(bitmapOptional.value)
    }

    override fun finishActivity() {
        finish()
    }

    override fun pause() {
    }

    override fun resume() {
    }


    companion object {
        /**
         * The extra key under which getCallingIntent stores the stop id.
         */
        val STOP_ID = "stop"


        /**
         * Get intent with extra STOP_ID
         *
         * @return Intent
         */
        fun getCallingIntent(context: Context, stopId: String): Intent {
            val resultIntent = Intent(context, MatchingAnswerActivity::class.java)
            resultIntent.putExtra(STOP_ID, stopId)
            return resultIntent
        }
    }
}
