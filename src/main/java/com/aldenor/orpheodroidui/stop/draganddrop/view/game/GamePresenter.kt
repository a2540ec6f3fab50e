/*
 * Runs a drag-and-drop matching game stop: it downloads the stop's assets, turns them into target
 * and answer bitmaps, fills the question and action bar, and plays the question audio. setView
 * must be called first, because it sets the view and creates the data persistence that the
 * downloads and source lookups use. loadGame starts three flows: audio download followed by player
 * creation, property reading, and image loading, whose result reaches GameAssetObserver. newAnswer
 * scores each drop, redirects when every option is right and reverts a wrong drop after half a
 * second. The audio flow's disposables are collected so destroy can dispose them.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.util.Log
import android.widget.ImageView

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidui.stop.draganddrop.Optional
import com.aldenor.orpheodroidui.stop.draganddrop.model.AnswerImage
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.model.TargetImage
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.peldavik.fontainebleau.draganddrop.view_model.ImageOption

import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class GamePresenter {


    /**
     * Set only by setView; calling any method that touches it before that throws, since it is
     * lateinit.
     */
    private lateinit var view: GameView
    private val compositeDisposable = CompositeDisposable()
    protected lateinit var dataPersistence: IDataPersistence
    /**
     * Local path of the question audio, set once the source lookup succeeds; createMediaPlayer
     * reads it, so it must run after that.
     */
    private var audioFilePath: String? = null
    // The question audio's player, whose position the activity saves
    var mediaPlayer: MediaPlayer? = null



    fun setView(view: GameView) {
        this.view = view
        //Persistence
        dataPersistence = DataFilesPersistence(this.view.context())
    }



    /**
     * userAnswer must be non-null, or the !! throws. A drop is right when the answer's optionIndex
     * equals option.answerIndex. For example, answerIndex 3 with optionIndex 2 is wrong, so the
     * view is frozen and later reverted. The result is rendered before the status check, so the
     * last correct drop is shown before the redirect.
     */
    fun newAnswer(option: ImageOption, options: List<ImageOption>, imageView: ImageView) {
        val isRight = option.answerIndex == option.userAnswer!!.optionIndex
        val answer =  option.userAnswer!!
        view.renderResult(isRight, option.answerIndex)
        checkGameStatus(options)
        if (!isRight) {
            view.freeze()

            // After the 500 ms delay, results are observed on the main thread so that revertResult
            // can touch views.
            Completable
                .complete()
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CompletableObserver {

                    override fun onComplete() {


                        view.revertResult(option, answer,imageView)

                    }

                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onError(e: Throwable) {
                        Log.e(GamePresenter::class.java.simpleName, e.message.toString())
                    }
                })
        }
    }

    /**
     * Counts the options whose answer matches. It redirects only when that count equals the list
     * size, so any unanswered or wrong option blocks it. An empty list gives 0 == 0 and redirects.
     */
    private fun checkGameStatus(choices: List<ImageOption>){

        var rightOptions  : ArrayList<ImageOption>  = ArrayList<ImageOption>()

        choices?.forEach {

            if (it.userAnswer != null  && it.answerIndex == it.userAnswer!!.optionIndex)
            {
                rightOptions.add(it)
            }

        }





        if (rightOptions.size == choices.size)
            view.redirectToBravo()


    }

    /**
     * Uses the same comparison as newAnswer but has no effect on the view.
     */
    fun checkAnswer(option: ImageOption, answer : ImageAnswer): Boolean {

        return answer.optionIndex == option.answerIndex
    }

    /**
     * showProgress is undone only by GameAssetObserver, so audio failures leave the progress state
     * alone. previousPosition is passed to the player as a resume point, and -1 means start from
     * the beginning.
     */
    fun loadGame(mStop : Stop, mTour:Tour, previousPosition : Int) {
        view.showProgress()


        init(mStop,mTour, previousPosition)


        loadProperties(mStop)

        loadImages(mStop,mTour)

    }

    private fun loadImages(mStop : Stop,mTour:Tour) {
        // Each asset is paired with its bitmap and collected into one list. If any single asset
        // fails, the whole load fails and goes to GameAssetObserver.onError.
        val imageLoad =
            downloadStopAssets(view.context(),mTour,mStop)
                .flatMapSingle { asset ->
                    getImageFromAsset(asset).map { Pair(asset, it) }
                }.toList()
                .map { pairs ->
                    convertToGameAsset(pairs)
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())

        imageLoad.subscribe(GameAssetObserver())
    }

    /**
     * For j from 1 to 4, usage substrings decide the role. Targets get index j. Images "without
     * matching" get -j, so they never equal a target index. A drag image is paired with the asset
     * whose usage is exactly "matching_j_found_image", or with itself if there is none. For
     * example, "matching_2_image_to_drag" plus "matching_2_found_image" gives AnswerImage(drag,
     * found, 2). Usages for j above 4 are ignored.
     */
    private fun convertToGameAsset(pairs: List<Pair<DownloadAsset, Optional<Bitmap>>>): GameAsset {


        // Because the outer loop orders by j, this shuffle only changes the order among assets
        // with the same j; answers are shuffled separately below.
        val assets = pairs.shuffled()

        val mutableAnswerImage = mutableListOf<AnswerImage>()

        val mutableTargetImage = mutableListOf<TargetImage>()


        (1..4).forEach { j ->
            for (pair in assets) {
                if (pair.first.assetRef.usage.contains("matching_${j}_target_image")) {
                    mutableTargetImage.add(TargetImage(pair.second.value, j))
                }

                if (pair.first.assetRef.usage.contains("matching_image${j}_without_matching")) {
                    mutableAnswerImage.add(AnswerImage(pair.second.value, pair.second.value, j * (-1)))
                }

                if (pair.first.assetRef.usage.contains("matching_${j}_image_to_drag")) {
                    val found = assets.find { it.first.assetRef.usage == "matching_${j}_found_image" }
                    val answerImage = AnswerImage(pair.second.value, found?.second?.value ?: pair.second.value, j)
                    mutableAnswerImage.add(answerImage)
                }

            }
        }




        val answers = mutableAnswerImage.shuffled().toMutableList()
        return GameAsset(mutableTargetImage, answers)
    }

    /**
     * A null source list or null first entry yields an empty Optional instead of an error, so one
     * image-less asset doesn't fail the whole list. An empty list throws on [0], and the catch
     * turns that into onError. Otherwise the first source's uri is looked up and the emitter is
     * handed to ImageSourceHandler.
     */
    private fun getImageFromAsset(asset: DownloadAsset): Single<Optional<Bitmap>> {
        return Single.create { subscriber ->
            try {
                val sourceAsset = asset.asset
                if (sourceAsset.sourceList == null ||
                    sourceAsset.sourceList[0] == null
                ) {
                    subscriber.onSuccess(Optional())
                    return@create
                }

                val source = sourceAsset.sourceList[0]
                dataPersistence!!.getSourceByUri(source.uri, ImageSourceHandler(this, subscriber))
            } catch (e: Throwable) {
                subscriber.onError(e)
            }
        }
    }


    /**
     * Names match regardless of case, and a later property overrides an earlier one. The keycode
     * comes from "keycode" or "poi_keycode", whichever appears last. The display flag is true only
     * for the text "true" in any case. A missing property set keeps the defaults: empty question,
     * null keycode, false.
     */
    private fun loadProperties(mStop: Stop)
    {
        var question = ""

        var keycode : String? = null

        var displayKeycode =  false;


        if(mStop.propertySet != null && mStop.propertySet.list != null){
            for(property in mStop.propertySet.list){
                if("matching_question_text".equals(property.getName() ,  true))
                    question =  property.getProperty();
                if("keycode".equals(property.getName() ,  true) || "poi_keycode".equals(property.getName() ,  true))
                    keycode =  property.getProperty();

                if("poi_display_keycode".equals(property.getName() ,  true))
                    displayKeycode =  property.getProperty().toBoolean();
            }
        }


        view.fillActionBar(keycode, displayKeycode)


        view.setQuestion(question)

    }



    /**
     * Disposes only what was added to compositeDisposable: the audio download and the player
     * subscription.
     */
    fun destroy() {
        compositeDisposable.dispose()
    }

    fun init(mStop : Stop, mTour : Tour, previousPosition: Int){


        // The asset is downloaded first, then its local source is looked up. Playback starts only
        // once filePath is known. A stop without a question audio plays none.
        val asset: Asset = TourMLManager.getInstance().getAsset(mTour,mStop,"matching_question_audio") ?: return

        // Errors from the download or the source lookup are only logged, and no player is created.
        val downloadAudioObs = downloadAsset(view.context(), asset)
            .flatMap { getLoadSource(dataPersistence, asset) }
            .subscribe(object : Consumer<SourceDB> {
                @Throws(Exception::class)
                override fun accept(sourceDB: SourceDB) {
                    audioFilePath = sourceDB.filePath
                    // The emitted player is ignored; the disposable is kept so that destroy
                    // disposes it.
                    val createMediaPlayerDisposable = createMediaPlayer(previousPosition)
                        .subscribe({}, { Log.e(GamePresenter::class.java.simpleName, it.message.toString()) })
                    compositeDisposable.add(createMediaPlayerDisposable)
                }

            }, Consumer { Log.e(GamePresenter::class.java.simpleName, it.message.toString()) })

        compositeDisposable.add(downloadAudioObs)

    }


    /**
     * prepare runs synchronously on the subscribing thread. The player seeks to previousPosition
     * in milliseconds unless it is -1, then starts and emits once. Errors and completion reach the
     * emitter through the listeners.
     */
    private fun createMediaPlayer(previousPosition : Int = -1): Observable<MediaPlayer> {
        return Observable.create(object : ObservableOnSubscribe<MediaPlayer> {
            @Throws(Exception::class)
            override fun subscribe(subscriber: ObservableEmitter<MediaPlayer>) {
                val player = MediaPlayer()
                // Exposed before prepare, so the activity may see a player that is not yet
                // started.
                mediaPlayer = player
                // to release mediaplayer when emitter is disposed
                subscriber.setDisposable(PlayerDisposable(player))

                player.setOnErrorListener(PlayerErrorListener(subscriber))
                player.setOnCompletionListener(PlayerCompletionListener(subscriber))

                player.setDataSource(audioFilePath)
                player.prepare()
                if(previousPosition != -1){
                    player.seekTo(previousPosition)
                }
                player.start()
                subscriber.onNext(player)
            }
        })
    }

    /**
     * Wraps the callback-based DownloadManager in a Single; it needs dataPersistence, so setView
     * must come first.
     */
    fun downloadAsset(context: Context, asset: Asset): Single<DownloadAsset> {
        return Single.create { subscriber ->
            DownloadManager.getInstance()
                .downloadAsset(
                    context,
                    asset,
                    dataPersistence,
                    DownloadAssetCallback(subscriber)
                )
        }
    }

    /**
     * Same wrapping for all of a stop's assets; the callback receives the Observable emitter.
     */
    fun downloadStopAssets(context: Context,mTour:Tour,mStop:Stop): Observable<DownloadAsset> {
        return Observable.create { subscriber ->
            DownloadManager.getInstance()
                .downloadStopAssets(
                    context,
                    mTour,
                    mStop,
                    dataPersistence,
                    DownloadStopAssetsCallback(subscriber)
                )
        }
    }

    /**
     * Takes the persistence as a parameter instead of reading the field.
     */
    fun getLoadSource(
        dataPersistence: IDataPersistence,
        asset: Asset
    ): Single<SourceDB> {
        return Single.create(
            LoadSourceOnSubscribe(
                dataPersistence,
                asset
            )
        )
    }

    private fun renderGameInView(gameAsset : GameAsset){



        view.renderGame(gameAsset)
    }

    /**
     * Both outcomes hide the progress. On error nothing is rendered, and the failure is only
     * logged.
     */
    inner  class GameAssetObserver : DisposableSingleObserver<GameAsset>() {
        override fun onSuccess(gameAsset : GameAsset) {
            view.hideProgress()
            renderGameInView(gameAsset)
        }

        override fun onError(e: Throwable) {
            view.hideProgress()
            Log.e(GamePresenter::class.java.simpleName, e.message.toString())


        }
    }
}
