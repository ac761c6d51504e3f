package com.quarevel.stacksplit

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.SeekableTransitionState
import kotlinx.coroutines.flow.FlowCollector

/** Seeks the detail transition to the progress of each back gesture event. */
private class BackProgressCollector(private val detail: SeekableTransitionState<String?>) : FlowCollector<BackEventCompat> {
  /**
   * Each back event's progress, from 0 to 1, seeks the transition toward its target state.
   */
  override suspend fun emit(value: BackEventCompat) = detail.seekTo(value.progress, null)
}
