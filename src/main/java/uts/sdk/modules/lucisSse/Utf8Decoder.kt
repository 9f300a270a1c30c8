/*
 * Decodes a stream of byte chunks into text incrementally, keeping any trailing partial UTF-8
 * sequence until a later chunk completes it. push appends bytes to the shared pending buffer and
 * decodes, and flush decodes what remains and reports leftover bytes as an error. Any invalid
 * sequence clears the buffer, sets lastError and returns only the text decoded before it.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.*

internal open class Utf8Decoder {
    // Bytes received but not yet decoded; after each decode pass, only an incomplete trailing
    // sequence stays here.
    private var pending: UTSArray<Number> = utsArrayOf()
    // Reset at the start of each push or flush, so it describes only the latest call.
    open var lastError: String? = null
    open fun push(bytes: Uint8Array): String {
        lastError = null
        var i: Number = 0
        while(i < bytes.length){
            pending.push(bytes[i])
            i++
        }
        return decodeAll()
    }
    open fun flush(): String {
        lastError = null
        val output = decodeAll()
        if (pending.length > 0) {
            lastError = "utf8 sequence incomplete at end of stream"
            pending = utsArrayOf()
        }
        return output
    }
    private fun decodeAll(): String {
        var output = ""
        var i: Number = 0
        while(i < pending.length){
            val b1 = pending[i]
            if (b1 < 128) {
                output += String.fromCharCode(b1)
                i++
                continue
            }
            // Only accept valid UTF-8 leading byte ranges (U+0080 .. U+10FFFF).
            // 0xC0/0xC1 are overlong 2-byte leads; 0xF5+ would exceed U+10FFFF.
            // These fall here (not in the branch above) and must be rejected as
            // invalid, same as 0x80..0xBF continuation bytes appearing as leads.
            val length = if (b1 >= 194 && b1 <= 223) {
                2
            } else if (b1 >= 224 && b1 <= 239) {
                3
            } else if (b1 >= 240 && b1 <= 244) {
                4
            } else {
                lastError = "invalid utf8 leading byte"
                pending = utsArrayOf()
                return output
            }
            // A sequence split across chunks stops decoding here; for example, 0xE2 0x82 needs
            // length 3 and waits for its third byte.
            if (i + length > pending.length) {
                break
            }
            var codepoint = when (length) {
                2 -> b1 and 31
                3 -> b1 and 15
                else -> b1 and 7
            }
            var invalidContinuation = false
            var j = 1
            while(j < length){
                val bx = pending[i + j]
                if (!numberEquals(bx and 192, 128)) {
                    invalidContinuation = true
                    break
                }
                // Each continuation byte adds its low six bits: 0xC3 0xA9 gives (3 shl 6) or 41 =
                // 233.
                codepoint = (codepoint shl 6) or (bx and 63)
                j++
            }
            val tooShort = when (length) {
                // Rejects overlong forms, whose value would fit in a shorter sequence.
                2 -> codepoint < 128
                3 -> codepoint < 2048
                else -> codepoint < 65536
            }
            if (invalidContinuation || tooShort || codepoint > 1114111 || codepoint >= 55296 && codepoint <= 57343) {
                lastError = if (invalidContinuation) "invalid utf8 continuation byte" else "invalid utf8 codepoint"
                pending = utsArrayOf()
                return output
            }
            if (codepoint <= 65535) {
                output += String.fromCharCode(codepoint)
            } else {
                // Code points above 0xFFFF become a UTF-16 surrogate pair; for example, 128512
                // gives normalized 62976, high 55357 and low 56832.
                val normalized = codepoint - 65536
                val high = 55296 + (normalized shr 10)
                val low = 56320 + (normalized and 1023)
                output += String.fromCharCode(high)
                output += String.fromCharCode(low)
            }
            i += length
        }
        // Drops the consumed bytes so the next push starts at the unfinished sequence.
        if (i > 0) {
            val remaining = utsArrayOf<Number>()
            var k = i
            while(k < pending.length){
                remaining.push(pending[k])
                k++
            }
            pending = remaining
        }
        return output
    }
}
