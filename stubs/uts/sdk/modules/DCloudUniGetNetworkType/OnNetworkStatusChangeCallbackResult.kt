// Stand-in for the app runtime's network-status result type, which no registry serves.
package uts.sdk.modules.DCloudUniGetNetworkType

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OnNetworkStatusChangeCallbackResult(
    @JsonNotNull
    open var isConnected: Boolean,
    open var networkType: String? = null
) : UTSObject()
