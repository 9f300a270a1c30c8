/*
 * Data for one received chunk: connection id, text and byte count, all required constructor
 * arguments.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StreamChunkEvent (
    @JsonNotNull
    var connectionId: String,
    @JsonNotNull
    var text: String,
    @JsonNotNull
    var receivedBytes: Number
) : UTSObject()
