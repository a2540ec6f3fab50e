/*
 * Wraps persistence lookups, asset downloads and MediaPlayer playback as RxJava streams through
 * static companion functions. getLoadSource and downloadAsset each turn a one-shot handler
 * callback into a Single that succeeds when that callback fires. createMediaPlayer builds,
 * prepares and starts a player inside Observable.create, emits it once, and maps the player's
 * error and completion listeners onto onError and onComplete. The player lives until the stream
 * ends or is disposed, and then the attached disposable releases it.
 */
package com.peldavik.fontainebleau.draganddrop

import android.content.Context
import android.media.MediaPlayer

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidui.exception.MediaPlayerException

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

class MediaHelper {

        companion object {

                /**
                 * Load source from database
                 */
                fun getLoadSource(dataPersistence: IDataPersistence,
                                  asset: Asset): Single<SourceDB> {
                        // Only the first entry of sourceList is looked up; an empty list throws
                        // inside create and reaches the subscriber as an error.
                        return Single.create { subscriber ->
                                dataPersistence.getSourceByUri(asset.sourceList[0].uri,
                                        object : PersistenceHandler() {
                                                override fun onSuccessLoadSource(source: SourceDB) {
                                                        subscriber.onSuccess(source)
                                                }
                                        })
                        }
                }

                /**
                 * Download asset
                 */
                fun downloadAsset(context: Context,
                                  asset: Asset,
                                  dataPersistence: IDataPersistence): Single<DownloadAsset> {
                        // Nothing downloads until subscription, and each new subscriber starts its
                        // own download.
                        return Single.create { subscriber ->
                                DownloadManager.getInstance().downloadAsset(context,
                                        asset,
                                        dataPersistence,
                                        object : DownloadAssetHandler() {
                                                // This is the only overridden callback, and the
                                                // downloaded asset is passed through unchanged.
                                                override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
                                                        subscriber.onSuccess(downloadAsset)
                                                }
                                        })
                        }
                }

                /**
                 * previousPosition is a millisecond offset, and the default -1 plays from the
                 * start.
                 */
                fun createMediaPlayer(audioFilePath: String, previousPosition:Int = -1): Observable<MediaPlayer> {
                        return Observable.create { subscriber ->
                                val mediaPlayer = MediaPlayer()

                                // Disposing releases the player, which also stops playback; the
                                // disposable is attached before start so unsubscribing at any
                                // point reaches the player.
                                subscriber.setDisposable(object : Disposable {

                                        // Set before release so isDisposed reports true once
                                        // disposal begins.
                                        var disposed: Boolean = false

                                        override fun isDisposed(): Boolean {
                                                return disposed
                                        }

                                        override fun dispose() {
                                                disposed = true
                                                mediaPlayer.release()
                                        }
                                })

                                // Errors end the stream with the player and its what and extra
                                // codes.
                                mediaPlayer.setOnErrorListener { mp, what, extra ->
                                        subscriber.onError(MediaPlayerException(
                                                mp,
                                                what,
                                                extra
                                        ))

                                        // Returning true marks the error handled, so Android does
                                        // not also call the completion listener.
                                        true
                                }
                                // In RxJava 2, onComplete and onError dispose the emitter, which
                                // runs the dispose above and releases the player.
                                mediaPlayer.setOnCompletionListener { subscriber.onComplete() }

                                mediaPlayer.setDataSource(audioFilePath)
                                // prepare is synchronous, so the subscribing thread blocks while
                                // the file loads; exceptions from these calls reach the subscriber
                                // as onError.
                                mediaPlayer.prepare()

                                // Example: previousPosition 4500 seeks to 4.5 seconds before
                                // starting, while -1 skips the seek.
                                if (previousPosition != -1) {
                                        mediaPlayer.seekTo(previousPosition)
                                }

                                mediaPlayer.start()
                                // Subscribers receive the player already playing, so they can
                                // pause it or read its position.
                                subscriber.onNext(mediaPlayer)
                        }
                }
        }
}
