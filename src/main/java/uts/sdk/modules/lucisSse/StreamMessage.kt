/*
 * Carries one received stream message as a UTS object; every field but the optional json value is
 * marked JsonNotNull.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StreamMessage (
    @JsonNotNull
    var connectionId: String,
    @JsonNotNull
    var protocol: String,
    @JsonNotNull
    var data: String,
    @JsonNotNull
    var event: String,
    @JsonNotNull
    var id: String,
    open var json: Any? = null,
    @JsonNotNull
    var sequence: Number,
) : UTSObject()
