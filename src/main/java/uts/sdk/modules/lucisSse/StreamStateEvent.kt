/*
 * Reports a connection's change from one state to another. All three fields are required, and the
 * states are kept as plain strings rather than an enum.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StreamStateEvent (
    @JsonNotNull
    open var connectionId: String,
    @JsonNotNull
    open var previousState: String,
    @JsonNotNull
    open var state: String
) : UTSObject()
