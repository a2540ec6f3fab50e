/*
 * Turns raw touch events into a stream of DOWN and UP states and starts a drag when a press is
 * held. debounce emits a state only after 500 ms with no newer state, and the filter passes only
 * DOWN. So a press held still fires the drag listener on the main thread, while releasing or
 * cancelling within 500 ms replaces DOWN with UP, which is dropped. onMotion both feeds the stream
 * and replaces the listener the subscriber will call.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.Context
import android.util.Log
import android.view.MotionEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.TimeUnit

class ScrollableStartDragBehavior(val context: Context, val animationState: AnimationState): StartDragBehaviour {

    private val motionStateSubject: Subject<MotionState> = BehaviorSubject.create()

    init {
        // A touch that stays down for 500 ms starts the drag.
        motionStateSubject
            .debounce(500, TimeUnit.MILLISECONDS)
            .filter { it == MotionState.DOWN }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<MotionState>{
            override fun accept(t: MotionState?) {
                // Sets the latest state back to UP once the drag has fired; the debounced UP that
                // follows is filtered out, so the same press cannot start a second drag.
                motionStateSubject.onNext(MotionState.UP)
                dragListener.invoke()
            }
        })
    }

    /**
     * Defaults to a no-op and is read only when the debounce fires, so it calls whichever listener
     * the latest onMotion stored.
     */
    private var dragListener:() -> Unit = {}

    override fun onMotion(motionEvent: MotionEvent, dragListener: () -> Unit): Boolean {
        Log.e("MOTION", motionEvent.action.toString())
        this.dragListener = dragListener

        // Only down, up and cancel are consumed (true); moves and every other action return false
        // and leave the state unchanged.
        return when(motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                Log.e("MOTION", "DOWN")
                motionStateSubject.onNext(MotionState.DOWN)
                true
            }
            MotionEvent.ACTION_UP -> {
                Log.e("MOTION", "UP")
                motionStateSubject.onNext(MotionState.UP)
                true

            }
             // A cancelled gesture counts as a release. For example, DOWN at 0 ms and CANCEL at
             // 200 ms makes debounce emit UP at 700 ms, so no drag starts.
             MotionEvent.ACTION_CANCEL -> {
                 Log.e("MOTION", "UP")
                 motionStateSubject.onNext(MotionState.UP)
                 true

             }
            else -> {
                false
            }
        }

    }

    enum class MotionState {
        DOWN, UP
    }


}
