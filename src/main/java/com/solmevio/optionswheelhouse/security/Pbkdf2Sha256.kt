/*
 * Stretches a passphrase by repeated HMAC-SHA256 over the salt, XOR-folding each round into the
 * result and zeroing password and block buffers.
 */
package com.solmevio.optionswheelhouse.security

import java.nio.CharBuffer
import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Pbkdf2Sha256 {
    // Derives a single 32-byte PBKDF2-HMAC-SHA256 block (block index 1).
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun derive(passphrase: CharArray, salt: ByteArray, iterations: Int): ByteArray {
        require(salt.isNotEmpty() && iterations > 0)
        val buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(passphrase))
        // Copies only the encoded bytes, because the buffer's backing array may be longer than
        // remaining().
        val passwordBytes = ByteArray(buffer.remaining()).also(buffer::get)
        return try {
            val mac = Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(passwordBytes, "HmacSHA256"))
            }
            // The salt followed by the big-endian counter 1 forms the first HMAC input.
            var block = mac.doFinal(salt + byteArrayOf(0, 0, 0, 1))
            val output = block.copyOf()
            // With iterations = 1 this loop is skipped and the output is the first HMAC alone.
            repeat(iterations - 1) {
                val next = mac.doFinal(block)
                block.fill(0)
                block = next
                output.indices.forEach { output[it] = (output[it].toInt() xor block[it].toInt()).toByte() }
            }
            block.fill(0)
            output
        } finally {
            passwordBytes.fill(0)
            if (buffer.hasArray()) buffer.array().fill(0)
        }
    }
}
