/*
 * Holds optional settings for reconnecting a stream. Every field defaults to null, so a caller
 * sets only the ones it needs.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.UTSObject

open class StreamRecoveryOptions (
    open var reconnectOnNetworkRestored: Boolean? = null,
    open var reconnectOnForeground: Boolean? = null,
    open var foregroundMinBackgroundMs: Number? = null,
    open var deferRetryWhileOffline: Boolean? = null,
    open var deferRetryWhileBackground: Boolean? = null
) : UTSObject()
