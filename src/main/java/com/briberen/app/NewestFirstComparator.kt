package com.briberen.app

import com.briberen.app.data.NotificationRecord
import kotlin.comparisons.compareValues

// Orders records by creation time, newest first; records with unparsable dates go last.
class NewestFirstComparator(
  private val records: List<NotificationRecord>,
  private val viewModel: BriberenViewModel,
) : Comparator<NotificationRecord> {
  /**
   * b's time comes first to reverse the natural order. Two unparsable dates both become
   * Long.MIN_VALUE and compare as equal.
   */
  override fun compare(a: NotificationRecord, b: NotificationRecord): Int =
    compareValues(
      runCatching { viewModel.run { parseServerInstant(b.createdAt).toEpochMilli() } }
        .getOrDefault(Long.MIN_VALUE),
      runCatching { viewModel.run { parseServerInstant(a.createdAt).toEpochMilli() } }
        .getOrDefault(Long.MIN_VALUE),
    )
}
