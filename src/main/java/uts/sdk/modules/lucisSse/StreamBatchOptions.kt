/*
 * Batching options; every field is nullable and defaults to null.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.UTSObject

open class StreamBatchOptions (
    open var enabled: Boolean? = null,
    open var intervalMs: Number? = null,
    open var maxItems: Number? = null
) : UTSObject()
