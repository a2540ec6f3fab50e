package com.aldenor.orpheodroidui.stop.draganddrop

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shared "return animation running" flag. The game screen and the answers adapter hold the same
 * instance; callers read it with get() and change it with set(Boolean).
 */
class AnimationState {

    private val animated = AtomicBoolean(false)

    fun isAnimated(): AtomicBoolean {
        return animated
    }
}
