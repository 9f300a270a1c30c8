/*
 * Bundles what is needed to issue one stream request. Each field is @JsonNotNull with no default,
 * so even the body and the last event id must be given a String value.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class StreamTransportSpec (
    @JsonNotNull
    open var url: String,
    @JsonNotNull
    open var method: String,
    @JsonNotNull
    open var headers: UTSArray<StreamHeader>,
    @JsonNotNull
    open var bodyText: String,
    @JsonNotNull
    open var connectTimeoutMs: Number,
    @JsonNotNull
    open var lastEventId: String
) : UTSObject()
