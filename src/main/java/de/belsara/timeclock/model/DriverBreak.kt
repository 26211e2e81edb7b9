/*
 * Describes one driver break on a date, with start and end values.
 */
package de.belsara.timeclock.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.util.Date

/**
 * Extra JSON fields are ignored, and id may be absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class DriverBreak(
      val internalId: Long,
      val id: String? = null,
      val date: Date,
      val driver: String,
      val start: Double,
      val end: Double,
      val type: String,
  )
