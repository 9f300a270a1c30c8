/*
 * Optional settings, all null by default, that shape retry decisions. The two status-code lists
 * are UTSArray<Any>, so nothing here checks the types of their elements.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class StreamRetryPolicyOptions (
    open var respectRetryAfter: Boolean? = null,
    open var maxRetryAfterMs: Number? = null,
    open var maxElapsedMs: Number? = null,
    open var retryableStatusCodes: UTSArray<Any>? = null,
    open var nonRetryableStatusCodes: UTSArray<Any>? = null,
    open var remoteEnd: String? = null
) : UTSObject()
