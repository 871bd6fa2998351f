package com.elmevex.royalq.coin.util

import java.math.BigInteger
import java.security.MessageDigest

/**
 * Base58Check as used by TRON addresses.
 */
object Base58 {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    private fun decode(input: String): ByteArray? {
        var value = BigInteger.ZERO
        for (c in input) {
            val digit = ALPHABET.indexOf(c)
            if (digit < 0) return null
            value = value.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit.toLong()))
        }
        val bytes = value.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }
        val zeros = input.takeWhile { it == '1' }.length
        return if (value == BigInteger.ZERO) ByteArray(zeros) else ByteArray(zeros) + bytes
    }

    /**
     * The payload of a Base58Check string, or null when it is not valid Base58 or its 4-byte
     * checksum (double SHA-256 of the payload) does not match.
     */
    fun decode58CheckForShield(input: String): ByteArray? {
        val decoded = decode(input) ?: return null
        if (decoded.size <= 4) return null
        val data = decoded.copyOfRange(0, decoded.size - 4)
        val sha = MessageDigest.getInstance("SHA-256")
        val hash = sha.digest(sha.digest(data))
        return if (hash.copyOfRange(0, 4).contentEquals(decoded.copyOfRange(data.size, decoded.size))) data else null
    }
}
