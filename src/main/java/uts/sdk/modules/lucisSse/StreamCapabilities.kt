/*
 * Describes stream support as data: platform, protocols, methods and notes are required
 * constructor arguments, while the six Boolean capability flags, supported included, default to
 * false.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class StreamCapabilities (
    @JsonNotNull
    var supported: Boolean = false,
    @JsonNotNull
    var platform: String,
    @JsonNotNull
    var protocols: UTSArray<String>,
    @JsonNotNull
    var methods: UTSArray<String>,
    @JsonNotNull
    var customHeaders: Boolean = false,
    @JsonNotNull
    var requestBody: Boolean = false,
    @JsonNotNull
    var reconnect: Boolean = false,
    @JsonNotNull
    var responseStatus: Boolean = false,
    @JsonNotNull
    var requiresCustomBase: Boolean = false,
    @JsonNotNull
    var notes: String
) : UTSObject()
