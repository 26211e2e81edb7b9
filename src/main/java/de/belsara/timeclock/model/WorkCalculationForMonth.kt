/*
 * Holds one driver's work totals for a given year and month as a Jackson-mapped record, ignoring
 * unknown JSON properties and reading and writing both Duration fields as strings.
 */
package de.belsara.timeclock.model

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.time.Duration

@JsonIgnoreProperties(ignoreUnknown = true)
data class WorkCalculationForMonth(
        val year: Int,
        val month: Int,
        val driverId: String,
        @JsonFormat(shape = JsonFormat.Shape.STRING) val workTime: Duration,
        @JsonFormat(shape = JsonFormat.Shape.STRING) val readyTime: Duration,
        val soll: Double,
        val ist: Double)
