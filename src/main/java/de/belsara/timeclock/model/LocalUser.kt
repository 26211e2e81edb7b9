package de.belsara.timeclock.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The logged-in user; status is the work status code (WO, WP, WB, LO, LI).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class LocalUser(
    val id: String,
    val foreName: String,
    val lastName: String,
    val status: String,
)
