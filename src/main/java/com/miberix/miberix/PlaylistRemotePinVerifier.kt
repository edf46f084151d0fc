/*
 * Checks a four-digit PIN against PBKDF2-HMAC-SHA256 metadata stored on a Playlist.
 * hasUsableMetadata validates that metadata, and verify reruns it before deriving a 32-byte key
 * from the candidate and comparing it with the stored hash. The key derivation and a strict
 * URL-safe base64 decoder are written by hand.
 */
package com.miberix.miberix

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object PlaylistRemotePinVerifier {
    fun hasUsableMetadata(playlist: Playlist): Boolean {
        if (!playlist.pinProtected) return false
        // Iteration counts outside 100,000 to 1,000,000 inclusive are rejected, which also caps
        // the cost of verify.
        if (playlist.pinIterations !in 100_000..1_000_000) return false

        val saltBytes = decodeBase64UrlOrNull(playlist.pinSalt ?: "") ?: return false
        val hashBytes = decodeBase64UrlOrNull(playlist.pinHash ?: "") ?: return false

        return saltBytes.isNotEmpty() && hashBytes.size == 32
    }

    fun verify(playlist: Playlist, candidate: String): Boolean {
        if (!Regex("^\\d{4}$").matches(candidate)) return false
        if (!hasUsableMetadata(playlist)) return false

        val salt = decodeBase64UrlOrNull(playlist.pinSalt ?: "") ?: return false
        val expectedHash = decodeBase64UrlOrNull(playlist.pinHash ?: "") ?: return false

        val derived = pbkdf2HmacSha256(
            pin = candidate,
            salt = salt,
            iterations = playlist.pinIterations,
            outputBytes = 32
        )

        // MessageDigest.isEqual takes the same time wherever the bytes differ, and returns false
        // on a length mismatch.
        return MessageDigest.isEqual(derived, expectedHash)
    }

    internal fun pbkdf2HmacSha256(
        pin: String,
        salt: ByteArray,
        iterations: Int,
        outputBytes: Int
    ): ByteArray {
        require(iterations > 0)
        require(outputBytes > 0)

        val mac = Mac.getInstance("HmacSHA256")
        // The PIN's UTF-8 bytes are the HMAC key, and this one mac is reused for every block and
        // iteration.
        mac.init(SecretKeySpec(pin.toByteArray(Charsets.UTF_8), "HmacSHA256"))

        val hmacLength = mac.macLength
        // Ceiling division: 32 output bytes with a 32-byte mac give 1 block, and 40 bytes would
        // give 2 blocks and a 64-byte buffer.
        val blocks = (outputBytes + hmacLength - 1) / hmacLength
        val output = ByteArray(blocks * hmacLength)

        var position = 0
        for (block in 1..blocks) {
            // Each block starts from the salt followed by the block index as a 4-byte big-endian
            // number, so block 1 appends 00 00 00 01.
            val blockSalt = ByteArray(salt.size + 4)
            salt.copyInto(blockSalt)
            blockSalt[salt.size] = (block ushr 24).toByte()
            blockSalt[salt.size + 1] = (block ushr 16).toByte()
            blockSalt[salt.size + 2] = (block ushr 8).toByte()
            blockSalt[salt.size + 3] = block.toByte()

            var current = mac.doFinal(blockSalt)
            val aggregate = current.copyOf()

            // U1 is already in aggregate, so iterations - 1 more HMACs are XORed in.
            repeat(iterations - 1) {
                current = mac.doFinal(current)
                for (index in aggregate.indices) {
                    aggregate[index] = (aggregate[index].toInt() xor current[index].toInt()).toByte()
                }
            }

            aggregate.copyInto(output, position)
            position += aggregate.size
        }

        return output.copyOf(outputBytes)
    }

    // Decodes unpadded URL-safe base64; returns null on any invalid character or empty input.
    internal fun decodeBase64UrlOrNull(value: String): ByteArray? {
        val clean = value.trim().trimEnd('=')
        if (clean.isEmpty()) return null

        var buffer = 0L
        var bits = 0
        // 6 bits per character: 43 characters give 258 bits, which is 32 whole bytes, out of 34
        // slots, and the array is trimmed to index at the end.
        val output = ByteArray(clean.length * 6 / 8 + 2)
        var index = 0

        for (character in clean) {
            val decoded = when (character) {
                in 'A'..'Z' -> character - 'A'
                in 'a'..'z' -> character - 'a' + 26
                in '0'..'9' -> character - '0' + 52
                '-' -> 62
                '_' -> 63
                else -> return null
            }

            buffer = (buffer shl 6) or decoded.toLong()
            bits += 6

            // Each full byte is emitted from the top of the buffer, and fewer than 8 leftover bits
            // at the end are dropped.
            while (bits >= 8) {
                bits -= 8
                output[index++] = ((buffer shr bits) and 0xFF).toByte()
                // Masking keeps only the unread low bits, so the buffer never holds more than 13
                // bits.
                buffer = if (bits == 0) 0L else buffer and ((1L shl bits) - 1L)
            }
        }

        return output.copyOf(index)
    }
}
