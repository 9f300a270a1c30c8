/*
 * Resolved batching settings: an enabled flag, an interval in milliseconds and a maximum item
 * count.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ResolvedBatch (
    @JsonNotNull
    open var enabled: Boolean = false,
    @JsonNotNull
    open var intervalMs: Number,
    @JsonNotNull
    open var maxItems: Number
): UTSObject()
