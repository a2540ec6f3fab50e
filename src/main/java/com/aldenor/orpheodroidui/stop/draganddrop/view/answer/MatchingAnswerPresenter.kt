/*
 * Fetches a stop's answer audio and answer image through the tour download manager, then plays the
 * audio and gives the decoded image to the view. setView must run first, because it builds the
 * file persistence that every load uses. On the audio path, the asset is downloaded and its stored
 * source is looked up to record a file path, and then a MediaPlayer is built from that path. Those
 * subscriptions collect in compositeDisposable until destroy. On the image path, the stop's
 * downloaded assets are streamed, the first one with the image usage is decoded off the main
 * thread, and the result is delivered on the main thread.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.answer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.util.Log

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

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

class MatchingAnswerPresenter {
    private lateinit var view: MatchingAnswerView
    private lateinit var dataPersistence: DataFilesPersistence
    /**
     * Set from the looked-up source; createMediaPlayer reads it, so the player can only be built
     * after this is assigned.
     */
    private var audioFilePath: String? = null
    // The answer audio's player, whose position the activity saves
    var mediaPlayer: MediaPlayer? = null
    /**
     * Usage keys matched against the tour's asset refs to pick the answer audio and the answer
     * image.
     */
    private val ANSWER_AUDIO_USAGE = "matching_answer_audio"
    private val ANSWER_IMAGE_USAGE = "matching_answer_image"
    /**
     * Disposing this also releases the player, through the MediaPlayerDisposable set on its
     * emitter.
     */
    private val compositeDisposable = CompositeDisposable();

    fun setView(view: MatchingAnswerView) {
        this.view = view
        // Built from the view's context, which is why setView must come before any load.
        dataPersistence = DataFilesPersistence(view.context())
    }

    fun destroy() {
        compositeDisposable.dispose()
    }


    /**
     * previousPosition is a saved playback offset in milliseconds, and -1 plays from the start.
     * The image loads whether or not an audio asset exists.
     */
    fun loadAnswer(mStop: Stop, mTour: Tour,  previousPosition: Int) {
        val asset = TourMLManager.getInstance().getAsset(mTour, mStop, ANSWER_AUDIO_USAGE);
        if(asset != null) {
            val disposable = downloadAsset(view.context(), asset)
                .flatMap { audioAsset ->
                    getLoadSource(dataPersistence, asset)
                }
                .subscribe({
                    sourceDB: SourceDB ->
                    audioFilePath = sourceDB.filePath;
                    // Created only here, after audioFilePath is set, because setDataSource reads
                    // that field.
                    val playerDisposable = createMediaPlayer(previousPosition)
                        .subscribe({}, { Log.e("MatchingAnswerPresenter", it.message.toString()) });
                    compositeDisposable.add(playerDisposable)
                }, { Log.e("MatchingAnswerPresenter", it.message.toString()) })
            compositeDisposable.add(disposable);
        }
        loadImage(mStop, mTour);
    }



    private fun loadImage(mStop: Stop, mTour: Tour) {
        downloadAnswerAssets(view.context(), mTour, mStop)
            .filter {asset ->
                asset.getAssetRef().getUsage() == ANSWER_IMAGE_USAGE
            }
            .firstElement()
            .flatMapSingle {asset ->
                getImageFromAsset(asset)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(AnswerObserver())
    }

    inner class AnswerObserver : DisposableSingleObserver<Optional<Bitmap>>() {
        override fun onSuccess(t: Optional<Bitmap>) {
            view.renderImage(t);
        }
        override fun onError(e: Throwable) {
            Log.e("MatchingAnswerPresenter", e.message.toString());
        }
    }

    fun downloadAnswerAssets(context: Context, mTour: Tour, mStop: Stop) : Observable<DownloadAsset> {
        // The emitter is handed to DownloadAnswerAssetsHandler, which drives this stream from the
        // download callbacks.
        return Observable.create {
            DownloadManager.getInstance().downloadStopAssets(context, mTour, mStop, dataPersistence,
                DownloadAnswerAssetsHandler(it)
            )
        };
    }



    private fun getImageFromAsset(downloadAsset: DownloadAsset): Single<Optional<Bitmap>>  {
        return Single.create { subscriber ->
            try {
                val asset = downloadAsset.asset
                // No source to read the image from: emit an empty result
                if (asset.getSourceList() == null || asset.getSourceList().get(0) == null) {
                    subscriber.onSuccess(Optional<Bitmap>());
                    return@create
                }

                dataPersistence.getSourceByUri(
                    asset.getSourceList().get(0).uri,
                    GetImageSourceHandler(this, subscriber)
                )

            } catch (e: Throwable) {
                // Exceptions thrown during the lookup become errors of this Single, which
                // AnswerObserver logs.
                subscriber.onError(e);
            }
        }
    }

    /**
     * Ends the image Single: a missing source yields an empty Optional, and otherwise yields the
     * file decoded as a bitmap.
     */
    inner class GetImageSourceHandler(val presenter: MatchingAnswerPresenter, val subscriber : SingleEmitter<Optional<Bitmap>>): IDataPersistence.GetSourceHandler {
        override fun onNext(sourceDB: SourceDB?) {
            if (sourceDB == null) {
                subscriber.onSuccess(Optional<Bitmap>());
                return
            }

            subscriber.onSuccess(Optional(BitmapFactory.decodeFile(sourceDB.filePath)));
        }

        override fun onError(throwable: Throwable?) {
            subscriber.onError(throwable!!);
        }

    }


    /**
     * Emits the player once it has started. Errors and playback completion reach the subscriber
     * through the listeners set below.
     */
    private fun createMediaPlayer(previousPosition: Int = -1): Observable<MediaPlayer> {
        return Observable
            .create { subscriber ->
                val mediaPlayer = MediaPlayer()
                this.mediaPlayer = mediaPlayer
                subscriber.setDisposable(MediaPlayerDisposable(mediaPlayer))
                mediaPlayer.setOnErrorListener(MediaPlayerErrorListener(subscriber))
                mediaPlayer.setOnCompletionListener(MediaPlayerCompletionListener(subscriber))
                mediaPlayer.setDataSource(audioFilePath)
                // prepare is synchronous, so the seek and the start can follow at once. For
                // example, previousPosition 12000 resumes playback at twelve seconds.
                mediaPlayer.prepare()
                if(previousPosition != -1) mediaPlayer.seekTo(previousPosition)
                mediaPlayer.start()
                subscriber.onNext(mediaPlayer)
            }
    }

    fun getLoadSource(
        dataPersistence: IDataPersistence,
        asset: Asset
    ): Single<SourceDB> {
        // LoadSourceSubscriber resolves the asset's stored source record, and its filePath feeds
        // the player.
        return Single.create(LoadSourceSubscriber(dataPersistence, asset))
    }

    private fun downloadAsset(context: Context, asset: Asset): Single<DownloadAsset> {
        // Turns the single-asset download callback into a Single through
        // DownloadAssetSubscriberHandler.
        return Single.create {
            DownloadManager
                .getInstance()
                .downloadAsset(context, asset, dataPersistence, DownloadAssetSubscriberHandler(it))
        }
    }


}
