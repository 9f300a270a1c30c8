/*
 * Failure data: errCode, errMsg and connectionId are required, while details, cause and stack are
 * optional and default to null.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class StreamFail (
    @JsonNotNull
    var errCode: Number,
    @JsonNotNull
    var errMsg: String,
    @JsonNotNull
    var connectionId: String,
    open var details: UTSJSONObject? = null,
    open var cause: UTSError? = null,
    open var stack: String? = null
) : UTSObject()
