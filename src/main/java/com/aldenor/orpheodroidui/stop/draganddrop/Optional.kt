/*
 * Holds a value that may be null; omitting it gives null.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

data class Optional<out T>(val value:T? = null)
