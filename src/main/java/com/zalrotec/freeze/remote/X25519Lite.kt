/*
 * Computes X25519 public keys from 32-byte little-endian scalars. generateKeyPair and
 * publicFromPrivate both clamp a scalar and pass it with the base u-coordinate NINE to scalarmult.
 * scalarmult decodes u and runs a Montgomery ladder over projective (x, z) pairs. It then turns
 * the result back into an affine coordinate and encodes it as 32 little-endian bytes. All
 * arithmetic is BigInteger reduced modulo P.
 */
package com.zalrotec.freeze.remote

import java.math.BigInteger
import java.security.SecureRandom

/** Минимальная реализация X25519. */
object X25519Lite {
    private val P = BigInteger("7fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffed", 16)
    private val A24 = BigInteger.valueOf(121665)
    /**
     * In little-endian form, 9 in byte 0 encodes the u-coordinate 9.
     */
    private val NINE = ByteArray(32).also { it[0] = 9 }

    fun generateKeyPair(): Pair<ByteArray, ByteArray> {
        // The returned private key is the clamped bytes, not the raw random bytes.
        val priv = ByteArray(32).also { SecureRandom().nextBytes(it) }
        clamp(priv)
        return priv to scalarmult(priv, NINE)
    }

    fun publicFromPrivate(privateKey: ByteArray): ByteArray {
        require(privateKey.size == 32)
        // The key is copied so clamping never changes the caller's array. A key of any other size
        // throws IllegalArgumentException.
        val k = privateKey.copyOf()
        clamp(k)
        return scalarmult(k, NINE)
    }

    /**
     * Clears the low three bits of byte 0 and the top bit of byte 31, then sets bit 6 of byte 31.
     * For example, byte 0 0xFF becomes 0xF8 and byte 31 0x00 becomes 0x40. Running it again
     * changes nothing.
     */
    internal fun clamp(k: ByteArray) {
        k[0] = (k[0].toInt() and 248).toByte()
        k[31] = (k[31].toInt() and 127).toByte()
        k[31] = (k[31].toInt() or 64).toByte()
    }

    /** RFC 7748 Montgomery ladder (X25519). */
    internal fun scalarmult(scalar: ByteArray, u: ByteArray): ByteArray {
        val x1 = decodeU(u)
        var x2 = BigInteger.ONE
        var z2 = BigInteger.ZERO
        var x3 = x1
        var z3 = BigInteger.ONE
        var swap = 0
        val k = scalar.copyOf().also { clamp(it) }
        // Scalar bits are read from 254 down to 0. Bit 254 is byte 31, bit 6, which is always 1
        // after clamping.
        for (t in 254 downTo 0) {
            val kt = (k[t / 8].toInt() shr (t % 8)) and 1
            // A swap happens only when this bit differs from the previous one. swap then keeps the
            // current bit for the next round.
            swap = swap xor kt
            val (nx2, nz2, nx3, nz3) = cswap(swap, x2, z2, x3, z3)
            x2 = nx2
            z2 = nz2
            x3 = nx3
            z3 = nz3
            swap = kt
            val A = add(x2, z2)
            val AA = sq(A)
            val B = sub(x2, z2)
            val BB = sq(B)
            val E = sub(AA, BB)
            val C = add(x3, z3)
            val D = sub(x3, z3)
            val DA = mul(D, A)
            val CB = mul(C, B)
            x3 = sq(add(DA, CB))
            z3 = mul(x1, sq(sub(DA, CB)))
            x2 = mul(AA, BB)
            z2 = mul(E, add(AA, mul(A24, E)))
        }
        // A final conditional swap undoes a swap left pending by the last bit.
        val (fx2, fz2, _, _) = cswap(swap, x2, z2, x3, z3)
        // Inverts z by raising it to P−2 modulo P, which turns (x, z) into the affine coordinate
        // x/z.
        val inv = fz2.modPow(P - BigInteger.TWO, P)
        return encodeU(mul(fx2, inv))
    }

    private fun decodeU(u: ByteArray): BigInteger {
        // The top bit of the input is masked off before the bytes are reversed into a big-endian
        // magnitude.
        val b = u.copyOf(32).also { it[31] = (it[31].toInt() and 127).toByte() }
        return BigInteger(1, b.reversedArray())
    }

    private fun encodeU(u: BigInteger): ByteArray {
        var v = u.mod(P)
        val raw = v.toByteArray()
        val out = ByteArray(32)
        // toByteArray may add a leading sign byte, so only the last 32 bytes are kept. Shorter
        // results are left-padded, then reversed. For example, 9 gives [9], which lands in out[31]
        // and ends up in byte 0.
        val src = if (raw.size > 32) raw.copyOfRange(raw.size - 32, raw.size) else raw
        System.arraycopy(src, 0, out, 32 - src.size, src.size)
        return out.reversedArray()
    }

    private fun add(a: BigInteger, b: BigInteger) = (a + b).mod(P)
    private fun sub(a: BigInteger, b: BigInteger) = (a - b).mod(P)
    private fun mul(a: BigInteger, b: BigInteger) = (a * b).mod(P)
    private fun sq(a: BigInteger) = mul(a, a)

    private fun cswap(swap: Int, x2: BigInteger, z2: BigInteger, x3: BigInteger, z3: BigInteger): Array<BigInteger> =
        if (swap == 0) arrayOf(x2, z2, x3, z3) else arrayOf(x3, z3, x2, z2)
}
