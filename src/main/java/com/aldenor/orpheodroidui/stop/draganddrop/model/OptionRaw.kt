/*
 * A parcelable record of an answer index, a nullable user answer index and a mutable correctness
 * flag.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.model

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
@SuppressLint("ParcelCreator")
data class OptionRaw(val answerIndex: Int, var userAnswerIndex: Int?, var isRight: Boolean) : Parcelable
