/*
 * Environment-change data for a connection; isConnected defaults to false and the other five
 * fields are required constructor arguments.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StreamEnvironmentEvent (
    @JsonNotNull
    var connectionId: String,
    @JsonNotNull
    var kind: String,
    @JsonNotNull
    var timestampMs: Number,
    @JsonNotNull
    var isConnected: Boolean = false,
    @JsonNotNull
    var networkType: String,
    @JsonNotNull
    var appState: String
) : UTSObject()
