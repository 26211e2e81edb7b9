/*
 * Holds host, path, port and secure flag for a remote endpoint and a local one.
 */
package de.belsara.timeclock.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON keys are skipped when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class AppConfig(
    var remoteHost: String = "dev-server.example",
    var remotePath: String = "/",
    var remotePort: Int = 443,
    var remoteSecure: Boolean = true,
    var localHost: String = "192.168.0.1",
    var localPath: String = "cargo/rest",
    var localPort: Int = 8080,
    var localSecure: Boolean = false,
)
