/*
 * Holds terminal-matching settings; the two string arrays have no default and must be supplied,
 * while the three flags default to false.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ResolvedTerminal (
    @JsonNotNull
    var enabled: Boolean = false,
    @JsonNotNull
    var dataEquals: UTSArray<String>,
    @JsonNotNull
    var eventEquals: UTSArray<String>,
    @JsonNotNull
    var trimData: Boolean = false,
    @JsonNotNull
    var deliverMessage: Boolean = false
) : UTSObject()
