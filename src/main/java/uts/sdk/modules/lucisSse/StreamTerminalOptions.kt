/*
 * Optional matching settings: lists of data and event values to compare against, plus on/off
 * flags. Every field defaults to null.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class StreamTerminalOptions (
    open var enabled: Boolean? = null,
    open var dataEquals: UTSArray<String>? = null,
    open var eventEquals: UTSArray<String>? = null,
    open var trimData: Boolean? = null,
    open var deliverMessage: Boolean? = null
) : UTSObject()
