/*
 * Pairs a connection id and a source string with the StreamMessage involved. Every field is
 * required and non-null.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StreamTerminalEvent (
    @JsonNotNull
    open var connectionId: String,
    @JsonNotNull
    open var source: String,
    @JsonNotNull
    open var message: StreamMessage
) : UTSObject()
