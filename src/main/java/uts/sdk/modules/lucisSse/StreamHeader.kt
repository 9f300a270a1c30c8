package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * One request or response header; both fields are required.
 */
open class StreamHeader (
    @JsonNotNull
    open var name: String,
    @JsonNotNull
    open var value: String
) : UTSObject()
