/*
 * Holds four replaceable callbacks for open, bytes, end and error notifications.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.UTSArray
import io.dcloud.uts.Uint8Array

open class StreamTransportEvents {
    open lateinit var onOpen: (status: Number, headers: UTSArray<StreamHeader>) -> Unit
    open lateinit var onBytes: (bytes: Uint8Array) -> Unit
    open lateinit var onEnded: () -> Unit
    open lateinit var onError: (kind: Number, message: String) -> Unit

    /**
     * Installs no-op handlers so that every lateinit property is set at construction. Calling a
     * callback before it is replaced then does nothing instead of throwing
     * UninitializedPropertyAccessException.
     */
    constructor() {
        this.onOpen = { _, _ -> }
        this.onBytes = { _ -> }
        this.onEnded = {}
        this.onError = { _, _ -> }
    }
}
