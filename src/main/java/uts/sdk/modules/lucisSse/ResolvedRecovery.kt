/*
 * Holds recovery settings as plain fields; every Boolean defaults to false, so only
 * foregroundMinBackgroundMs must be passed to the constructor.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ResolvedRecovery (
    @JsonNotNull
    var reconnectOnNetworkRestored: Boolean = false,
    @JsonNotNull
    var reconnectOnForeground: Boolean = false,
    @JsonNotNull
    var foregroundMinBackgroundMs: Number,
    @JsonNotNull
    var deferRetryWhileOffline: Boolean = false,
    @JsonNotNull
    var deferRetryWhileBackground: Boolean = false
) : UTSObject()
