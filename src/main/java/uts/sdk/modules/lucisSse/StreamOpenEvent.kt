/*
 * Event data for an opened connection as a UTS object; only reconnected has a default, false, and
 * every other field must be given.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class StreamOpenEvent (
    @JsonNotNull
    var connectionId: String,
    @JsonNotNull
    var statusCode: Number,
    @JsonNotNull
    var headers: UTSArray<StreamHeader>,
    @JsonNotNull
    var platform: String,
    @JsonNotNull
    var reconnected: Boolean = false,
) : UTSObject()
