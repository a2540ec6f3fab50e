/*
 * Typealiases only rename, so each name below is the same class as its game counterpart, and
 * values pass freely between both screens' code.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.answer

import com.aldenor.orpheodroidui.stop.draganddrop.view.game.DownloadAssetCallback
import com.aldenor.orpheodroidui.stop.draganddrop.view.game.DownloadStopAssetsCallback
import com.aldenor.orpheodroidui.stop.draganddrop.view.game.LoadSourceOnSubscribe
import com.aldenor.orpheodroidui.stop.draganddrop.view.game.PlayerCompletionListener
import com.aldenor.orpheodroidui.stop.draganddrop.view.game.PlayerDisposable
import com.aldenor.orpheodroidui.stop.draganddrop.view.game.PlayerErrorListener

// The answer screen uses the game screen's Rx wrappers under its own names.

typealias MediaPlayerDisposable = PlayerDisposable
typealias MediaPlayerErrorListener = PlayerErrorListener
typealias MediaPlayerCompletionListener = PlayerCompletionListener
typealias LoadSourceSubscriber = LoadSourceOnSubscribe
/**
 * Emits each downloaded asset of the stop and completes once all of them are in.
 */
typealias DownloadAnswerAssetsHandler = DownloadStopAssetsCallback
/**
 * Succeeds a Single with the first downloaded asset it is told about.
 */
typealias DownloadAssetSubscriberHandler = DownloadAssetCallback
