/*
 * Reads and writes three records in preferences, each sealed by its own Keystore AES key with the
 * preference name mixed into the authenticated data. Every getter first tries its envelope. For
 * the manual chain and last-good records, it then falls back to plaintext left in older keys,
 * encrypts that, and deletes it only after the ciphertext commit succeeds. migrateLegacy calls the
 * two migrating getters once at startup. The public readers and writers take the same monitor, so
 * a read, migrate and write sequence cannot interleave with another thread's write.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

// Local persistence for a few sensitive records: the manual chain URI, the WARP
// account and the last working carrier. Each is encrypted separately with a
// non-exportable Android Keystore AES-GCM key and stored as a versioned Base64
// envelope. AEAD associated data binds the app package and preference key so a
// ciphertext cannot be replayed under another field.
//
// Migration is intentionally conservative: a legacy plaintext value remains in
// place until its ciphertext has been committed.
object SensitivePrefs {

    /**
     * Holds the envelopes and also older plaintext last-good and manual-chain values, while
     * LEGACY_STORE only ever contributes a manual-chain URI.
     */
    private const val STORE = "antiblock"
    private const val LEGACY_STORE = "prefs"

    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    private const val AES_GCM = "AES/GCM/NoPadding"
    private const val GCM_TAG_BITS = 128
    private const val RECORD_VERSION = 1
    private const val ENVELOPE_VERSION = "v1"
    /**
     * 65536 characters, used as the ceiling for URIs and, in the warp getter and setter, for the
     * account JSON as well.
     */
    private const val MAX_URI_CHARS = 64 * 1024
    private const val MAX_FINGERPRINT_CHARS = 256
    /**
     * URL-safe alphabet with no line breaks and no '=' padding; decoding must use the same flags
     * or the IV and ciphertext come back wrong.
     */
    private const val BASE64_FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    private const val KEY_MANUAL_CHAIN_URI = "manual_chain_uri"
    /**
     * The envelope preference names also feed sensitiveAad, so renaming one makes every existing
     * envelope under it fail authentication.
     */
    private const val KEY_MANUAL_CHAIN_AEAD = "manual_chain_uri_aead_v1"
    private const val KEY_WARP_AEAD = "warp_account_aead_v1"
    private const val KEY_LAST_GOOD_AEAD = "wl_last_good_carrier_aead_v1"
    private const val LEGACY_LAST_GOOD_KEY = "wl_last_good_carrier"
    private const val LEGACY_LAST_GOOD_TS_KEY = "wl_last_good_ts"
    private const val KEY_MIGRATED_V1 = "migrated_v1"

    /**
     * One alias per record, so each record type has its own key.
     */
    private const val MANUAL_CHAIN_KEY_ALIAS = "antiblock_manual_chain_aes_v1"
    private const val WARP_KEY_ALIAS = "antiblock_warp_aes_v1"
    private const val LAST_GOOD_KEY_ALIAS = "antiblock_last_good_aes_v1"

    /**
     * Guards the check-then-write sequences below; migrateLegacy and hasPlaintextLegacy run
     * outside it and rely on the getters taking it.
     */
    private val storageLock = Any()

    // A learned carrier remembers the address, when it last worked, the network
    // fingerprint, and an optional route kind and network key. An empty kind
    // means "unknown".
    data class LastGoodCarrier(
        val uri: String,
        val savedAtMs: Long,
        val fingerprint: String,
        val routeKind: String = "",
        val networkKey: String = ""
    )

    // Set the startup migration marker only when no legacy plaintext source is
    // left. A failed manual/last-good migration leaves the marker unset so it can
    // be retried on a later launch.
    fun migrateLegacy(ctx: Context, fingerprintOfLegacy: (String) -> String) {
        val secure = ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        // Once the marker is set, later launches skip all migration work here, although the
        // getters still migrate lazily on read.
        if (secure.getBoolean(KEY_MIGRATED_V1, false)) return

        try {
            // Called only for its side effect of migrating plaintext into an envelope; the
            // returned value is discarded.
            getManualChainUri(ctx)
        } catch (error: Exception) {
            logSensitiveFailure("manual startup migration", error)
        }
        try {
            // The legacy fingerprint function is forwarded so a plaintext carrier can be turned
            // into a full record before encryption.
            getLastGoodCarrier(ctx, fingerprintOfLegacy)
        } catch (error: Exception) {
            logSensitiveFailure("last-good startup migration", error)
        }

        // If either migration left plaintext behind, for example because encryption or the commit
        // failed, the marker stays unset and the next launch retries.
        if (!hasPlaintextLegacy(ctx)) {
            secure.edit().putBoolean(KEY_MIGRATED_V1, true).commit()
        }
    }

    // True while any known legacy plaintext copy is still present.
    private fun hasPlaintextLegacy(ctx: Context): Boolean {
        val secure = ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val legacy = ctx.getSharedPreferences(LEGACY_STORE, Context.MODE_PRIVATE)
        // Only the URI keys are checked; a leftover last-good timestamp without its URI does not
        // keep the marker unset.
        return !secure.getString(KEY_MANUAL_CHAIN_URI, null).isNullOrBlank() ||
            !legacy.getString(KEY_MANUAL_CHAIN_URI, null).isNullOrBlank() ||
            !secure.getString(LEGACY_LAST_GOOD_KEY, null).isNullOrBlank()
    }

    fun getManualChainUri(ctx: Context): String? = synchronized(storageLock) {
        val secure = ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val legacy = ctx.getSharedPreferences(LEGACY_STORE, Context.MODE_PRIVATE)
        val envelope = secure.getString(KEY_MANUAL_CHAIN_AEAD, null)
        // The envelope wins whenever it decrypts, even if a plaintext copy also exists.
        if (!envelope.isNullOrBlank()) {
            val decrypted = try {
                decryptManualChain(ctx, envelope)
            } catch (error: Exception) {
                logSensitiveFailure("manual decrypt", error)
                // A corrupt or unauthenticated envelope is not deleted here; the code falls
                // through and may overwrite it with a fresh envelope from plaintext.
                null
            }
            if (decrypted != null) {
                // Any legacy value can no longer affect the next read.
                secure.edit().remove(KEY_MANUAL_CHAIN_URI).commit()
                legacy.edit().remove(KEY_MANUAL_CHAIN_URI).commit()
                return@synchronized decrypted
            }
        }

        // Prefer the plaintext copy in the secure store over the legacy store.
        val legacyUri = secure.getString(KEY_MANUAL_CHAIN_URI, null)
            ?.takeIf { it.isNotBlank() && it.length <= MAX_URI_CHARS }
            ?: legacy.getString(KEY_MANUAL_CHAIN_URI, null)
                ?.takeIf { it.isNotBlank() && it.length <= MAX_URI_CHARS }
            ?: return@synchronized null
        val replacement = try {
            encryptManualChain(ctx, legacyUri)
        } catch (error: Exception) {
            logSensitiveFailure("manual legacy encrypt", error)
            // If encryption fails, the plaintext is still returned to the caller and both sources
            // stay for a later retry.
            return@synchronized legacyUri
        }
        // Publish the ciphertext before deleting either legacy source. If process
        // death intervenes, a complete secure envelope still takes precedence on
        // the next read.
        if (secure.edit().putString(KEY_MANUAL_CHAIN_AEAD, replacement).remove(KEY_MANUAL_CHAIN_URI).commit()) {
            legacy.edit().remove(KEY_MANUAL_CHAIN_URI).commit()
        } else {
            Log.w(TAG, "manual-chain migration commit failed")
        }
        // The returned value is the plaintext that was read, whether or not the migration commit
        // succeeded.
        legacyUri
    }

    fun setManualChainUri(ctx: Context, uri: String) {
        synchronized(storageLock) {
            val secure = ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            val legacy = ctx.getSharedPreferences(LEGACY_STORE, Context.MODE_PRIVATE)
            // A blank argument is the clear operation; the legacy store is only touched after the
            // secure store commit succeeds.
            if (uri.isBlank()) {
                // Clearing must also remove the plaintext copies, otherwise
                // getManualChainUri() would migrate the old value back.
                if (secure.edit().remove(KEY_MANUAL_CHAIN_AEAD).remove(KEY_MANUAL_CHAIN_URI).commit()) {
                    legacy.edit().remove(KEY_MANUAL_CHAIN_URI).commit()
                }
                return
            }
            // An oversized URI is ignored without error, leaving the previously stored value
            // unchanged.
            if (uri.length > MAX_URI_CHARS) return
            val envelope = try {
                encryptManualChain(ctx, uri)
            } catch (error: Exception) {
                logSensitiveFailure("manual encrypt", error)
                return
            }
            // Stores the new envelope and drops any secure-store plaintext so the getter cannot
            // prefer stale data.
            if (secure.edit().putString(KEY_MANUAL_CHAIN_AEAD, envelope).remove(KEY_MANUAL_CHAIN_URI).commit()) {
                legacy.edit().remove(KEY_MANUAL_CHAIN_URI).commit()
            }
        }
    }

    fun putLastGoodCarrier(
        ctx: Context,
        uri: String,
        savedAtMs: Long,
        fingerprint: String,
        routeKind: String = "",
        networkKey: String = ""
    ): Boolean {
        // Rejects blank or oversized URIs, negative timestamps and blank or over-256-character
        // fingerprints before taking the lock, returning false.
        if (!validRecordFields(uri, savedAtMs, fingerprint)) return false
        // Normalize the route kind and network key before persisting so an
        // oversized value cannot grow the envelope.
        val record = LastGoodCarrier(
            uri,
            savedAtMs,
            fingerprint,
            routeKind.trim().take(64),
            networkKey.trim().take(256)
        )
        // The result is the commit outcome, or false when encryption throws.
        return synchronized(storageLock) {
            val envelope = try {
                encryptLastGood(ctx, record)
            } catch (error: Exception) {
                logSensitiveFailure("last-good encrypt", error)
                return@synchronized false
            }
            // Remove independently readable plaintext in the same transaction.
            ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putString(KEY_LAST_GOOD_AEAD, envelope)
                .remove(LEGACY_LAST_GOOD_KEY)
                .remove(LEGACY_LAST_GOOD_TS_KEY)
                .commit()
        }
    }

    fun getLastGoodCarrier(
        ctx: Context,
        fingerprintOfLegacy: (String) -> String
    ): LastGoodCarrier? = synchronized(storageLock) {
        val secure = ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val envelope = secure.getString(KEY_LAST_GOOD_AEAD, null)
        if (!envelope.isNullOrBlank()) {
            val decrypted = try {
                decryptLastGood(ctx, envelope)
            } catch (error: Exception) {
                logSensitiveFailure("last-good decrypt", error)
                null
            }
            if (decrypted != null) {
                // A valid encrypted record is authoritative; drop any leftover
                // plaintext copy.
                if (secure.contains(LEGACY_LAST_GOOD_KEY) || secure.contains(LEGACY_LAST_GOOD_TS_KEY)) {
                    secure.edit().remove(LEGACY_LAST_GOOD_KEY).remove(LEGACY_LAST_GOOD_TS_KEY).commit()
                }
                return@synchronized decrypted
            }
        }

        val legacyUri = secure.getString(LEGACY_LAST_GOOD_KEY, null)
            ?.takeIf { it.isNotBlank() && it.length <= MAX_URI_CHARS }
            ?: return@synchronized null
        // A missing timestamp reads as 0, which still passes validRecordFields because only
        // negative values are rejected.
        val legacyTs = secure.getLong(LEGACY_LAST_GOOD_TS_KEY, 0L)
        // A failing fingerprint function is treated as a cache miss.
        val legacyFingerprint = try {
            fingerprintOfLegacy(legacyUri)
        } catch (error: Exception) {
            logSensitiveFailure("last-good legacy fingerprint", error)
            return@synchronized null
        }
        // The fingerprint from the callback is validated like a stored one, so a blank result
        // yields null.
        if (!validRecordFields(legacyUri, legacyTs, legacyFingerprint)) return@synchronized null
        // Legacy records carry no route kind or network key, so both default to empty.
        val legacy = LastGoodCarrier(legacyUri, legacyTs, legacyFingerprint)

        // Authenticated ciphertext must be committed before plaintext is erased.
        // If the commit fails, the plaintext stays and migration is retried on a
        // later read.
        val replacement = try {
            encryptLastGood(ctx, legacy)
        } catch (error: Exception) {
            logSensitiveFailure("last-good legacy encrypt", error)
            // On encryption failure, the unencrypted record is still returned and the plaintext
            // keys remain.
            return@synchronized legacy
        }
        val committed = secure.edit()
            .putString(KEY_LAST_GOOD_AEAD, replacement)
            .remove(LEGACY_LAST_GOOD_KEY)
            .remove(LEGACY_LAST_GOOD_TS_KEY)
            .commit()
        if (!committed) {
            Log.w(TAG, "last-good migration commit failed")
        }
        // The legacy record is returned whether or not the migration commit succeeded.
        legacy
    }

    fun getWarpAccountJson(ctx: Context): String? = synchronized(storageLock) {
        val secure = ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        // The warp account has no plaintext predecessor, so a missing or unreadable envelope
        // simply yields null.
        secure.getString(KEY_WARP_AEAD, null)?.let { envelope ->
            try {
                decryptEnvelope(ctx, WARP_KEY_ALIAS, KEY_WARP_AEAD, envelope)
                    ?.toString(Charsets.UTF_8)
                    ?.takeIf { it.isNotBlank() && it.length <= MAX_URI_CHARS }
            } catch (error: Exception) {
                logSensitiveFailure("warp decrypt", error)
                null
            }
        }
    }

    fun setWarpAccountJson(ctx: Context, json: String) {
        synchronized(storageLock) {
            val secure = ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            if (json.isBlank()) {
                // Clearing the warp account removes only its envelope, as there are no other
                // copies.
                secure.edit().remove(KEY_WARP_AEAD).commit()
                return
            }
            // JSON longer than 65536 characters is ignored and the old value stays.
            if (json.length > MAX_URI_CHARS) return
            val envelope = try {
                encryptEnvelope(
                    ctx,
                    WARP_KEY_ALIAS,
                    KEY_WARP_AEAD,
                    json.toByteArray(Charsets.UTF_8)
                )
            } catch (error: Exception) {
                logSensitiveFailure("warp encrypt", error)
                return
            }
            secure.edit().putString(KEY_WARP_AEAD, envelope).commit()
        }
    }

    /**
     * Removes the envelope and both plaintext keys in one commit and returns whether it succeeded.
     */
    fun removeLastGoodCarrier(ctx: Context): Boolean = synchronized(storageLock) {
        ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_LAST_GOOD_AEAD)
            .remove(LEGACY_LAST_GOOD_KEY)
            .remove(LEGACY_LAST_GOOD_TS_KEY)
            .commit()
    }

    /**
     * Passing null as the timestamp makes the fingerprint the only condition.
     */
    fun removeLastGoodCarrierIfFingerprint(
        ctx: Context,
        expectedFingerprint: String,
        fingerprintOfLegacy: (String) -> String
    ): Boolean = removeLastGoodCarrierIfFingerprintAndTimestamp(ctx, expectedFingerprint, null, fingerprintOfLegacy)

    // Removes the stored carrier only while it still matches the expected
    // fingerprint and, when given, the expected timestamp.
    fun removeLastGoodCarrierIfFingerprintAndTimestamp(
        ctx: Context,
        expectedFingerprint: String,
        expectedSavedAtMs: Long?,
        fingerprintOfLegacy: (String) -> String
    ): Boolean {
        // A blank expected fingerprint never matches anything and removes nothing.
        if (expectedFingerprint.isBlank()) return false
        return synchronized(storageLock) {
            val secure = ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            val encrypted = secure.getString(KEY_LAST_GOOD_AEAD, null)
            val encryptedRecord = try {
                // A decrypt failure is treated like an absent envelope, so the plaintext keys are
                // consulted next.
                if (encrypted.isNullOrBlank()) null else decryptLastGood(ctx, encrypted)
            } catch (error: Exception) {
                logSensitiveFailure("last-good conditional decrypt", error)
                null
            }
            val currentFingerprint: String
            val currentSavedAtMs: Long
            if (encryptedRecord != null) {
                currentFingerprint = encryptedRecord.fingerprint
                currentSavedAtMs = encryptedRecord.savedAtMs
            } else {
                // With no readable envelope, the current fingerprint comes from the callback
                // applied to the plaintext URI and the timestamp from its key, defaulting to 0.
                val legacyUri = secure.getString(LEGACY_LAST_GOOD_KEY, null)
                    ?.takeIf { it.isNotBlank() }
                    ?: return@synchronized false
                currentFingerprint = try {
                    fingerprintOfLegacy(legacyUri)
                } catch (error: Exception) {
                    logSensitiveFailure("last-good conditional legacy fingerprint", error)
                    return@synchronized false
                }
                currentSavedAtMs = secure.getLong(LEGACY_LAST_GOOD_TS_KEY, 0L)
            }
            // The comparison examines every byte instead of stopping at the first difference.
            if (!fingerprintsEqual(currentFingerprint, expectedFingerprint)) return@synchronized false
            // For example, with expectedSavedAtMs 1000 and a stored 2000, nothing is removed; when
            // it is null, any timestamp matches.
            if (expectedSavedAtMs != null && currentSavedAtMs != expectedSavedAtMs) return@synchronized false
            // Removal clears all three keys at once, returning the commit result.
            secure.edit()
                .remove(KEY_LAST_GOOD_AEAD)
                .remove(LEGACY_LAST_GOOD_KEY)
                .remove(LEGACY_LAST_GOOD_TS_KEY)
                .commit()
        }
    }

    /**
     * For example, ("a", 0, "f") passes, while ("a", -1, "f") or a 257-character fingerprint
     * fails.
     */
    private fun validRecordFields(
        uri: String,
        savedAtMs: Long,
        fingerprint: String
    ): Boolean = uri.isNotBlank() &&
        uri.length <= MAX_URI_CHARS &&
        savedAtMs >= 0L &&
        fingerprint.isNotBlank() &&
        fingerprint.length <= MAX_FINGERPRINT_CHARS

    private fun encryptManualChain(ctx: Context, uri: String): String {
        // The plaintext is a small JSON object tagged with RECORD_VERSION so decryption can reject
        // other layouts.
        val plaintext = JSONObject()
            .put("v", RECORD_VERSION)
            .put("uri", uri)
            .toString()
            .toByteArray(Charsets.UTF_8)
        return encryptEnvelope(
            ctx,
            MANUAL_CHAIN_KEY_ALIAS,
            KEY_MANUAL_CHAIN_AEAD,
            plaintext
        )
    }

    private fun decryptManualChain(ctx: Context, envelope: String): String? {
        val plaintext = decryptEnvelope(
            ctx,
            MANUAL_CHAIN_KEY_ALIAS,
            KEY_MANUAL_CHAIN_AEAD,
            envelope
        ) ?: return null
        val json = JSONObject(String(plaintext, Charsets.UTF_8))
        // A record whose version field is missing or differs from 1 reads as absent rather than
        // throwing.
        if (json.optInt("v", -1) != RECORD_VERSION) return null
        // A missing or blank uri field also reads as null.
        return json.optString("uri", "")
            .takeIf { it.isNotBlank() && it.length <= MAX_URI_CHARS }
    }

    private fun encryptLastGood(ctx: Context, record: LastGoodCarrier): String {
        val plaintext = JSONObject()
            .put("v", RECORD_VERSION)
            .put("uri", record.uri)
            .put("savedAtMs", record.savedAtMs)
            .put("fingerprint", record.fingerprint)
            .put("routeKind", record.routeKind)
            .put("networkKey", record.networkKey)
            .toString()
            .toByteArray(Charsets.UTF_8)
        return encryptEnvelope(
            ctx,
            LAST_GOOD_KEY_ALIAS,
            KEY_LAST_GOOD_AEAD,
            plaintext
        )
    }

    private fun decryptLastGood(ctx: Context, envelope: String): LastGoodCarrier? {
        val plaintext = decryptEnvelope(
            ctx,
            LAST_GOOD_KEY_ALIAS,
            KEY_LAST_GOOD_AEAD,
            envelope
        ) ?: return null
        val json = JSONObject(String(plaintext, Charsets.UTF_8))
        if (json.optInt("v", -1) != RECORD_VERSION) return null
        val record = LastGoodCarrier(
            uri = json.optString("uri", ""),
            savedAtMs = json.optLong("savedAtMs", -1L),
            fingerprint = json.optString("fingerprint", ""),
            // A missing kind reads as empty, meaning "unknown".
            routeKind = json.optString("routeKind", "")
                .trim().take(64),
            networkKey = json.optString("networkKey", "")
                .trim().take(256)
        )
        // Decrypted fields pass the same checks as new writes, so a valid envelope cannot yield an
        // out-of-range record.
        if (!validRecordFields(record.uri, record.savedAtMs, record.fingerprint)) return null
        return record
    }

    private fun encryptEnvelope(
        ctx: Context,
        keyAlias: String,
        preferenceKey: String,
        plaintext: ByteArray
    ): String {
        val cipher = Cipher.getInstance(AES_GCM)
        // No IV is supplied; the key requires randomized encryption, so the provider picks a fresh
        // IV that is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(keyAlias))
        // The AAD must be supplied before doFinal and must match byte for byte at decryption.
        cipher.updateAAD(sensitiveAad(ctx, preferenceKey))
        val ciphertext = cipher.doFinal(plaintext)
        // The envelope has the form v1:<iv>:<ciphertext with tag>, both Base64 parts using
        // BASE64_FLAGS.
        return ENVELOPE_VERSION +
            ":" + Base64.encodeToString(cipher.iv, BASE64_FLAGS) +
            ":" + Base64.encodeToString(ciphertext, BASE64_FLAGS)
    }

    private fun decryptEnvelope(
        ctx: Context,
        keyAlias: String,
        preferenceKey: String,
        envelope: String
    ): ByteArray? {
        // With limit 3, any further colons stay in the last part, and the Base64 check then
        // rejects them.
        val parts = envelope.split(':', limit = 3)
        if (parts.size != 3 || parts[0] != ENVELOPE_VERSION) return null
        val iv = Base64.decode(parts[1], BASE64_FLAGS)
        val ciphertext = Base64.decode(parts[2], BASE64_FLAGS)
        // The IV must be 12 bytes, and the ciphertext must exceed the 16-byte tag; this rejects
        // envelopes carrying an empty plaintext.
        if (iv.size != 12 || ciphertext.size <= GCM_TAG_BITS / 8) return null

        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(keyAlias),
            GCMParameterSpec(GCM_TAG_BITS, iv)
        )
        cipher.updateAAD(sensitiveAad(ctx, preferenceKey))
        // doFinal throws if the key, IV, AAD or ciphertext do not match, and callers catch this as
        // a decrypt failure.
        return cipher.doFinal(ciphertext)
    }

    private fun getOrCreateKey(keyAlias: String): SecretKey {
        // load(null) is required before the Android Keystore can be queried.
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEY_STORE
        )
        // The key is 256-bit AES and can only be used for GCM without padding under this alias.
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        // The generated key is stored under the alias in the Keystore, so later calls return it
        // instead of generating another.
        return generator.generateKey()
    }

    /**
     * For package p and key warp_account_aead_v1, the bytes are "p|warp_account_aead_v1|v1", so an
     * envelope copied to another preference or package fails authentication.
     */
    private fun sensitiveAad(ctx: Context, preferenceKey: String): ByteArray =
        "${ctx.packageName}|$preferenceKey|$ENVELOPE_VERSION"
            .toByteArray(Charsets.UTF_8)

    /**
     * Strings of different lengths compare as unequal.
     */
    private fun fingerprintsEqual(left: String, right: String): Boolean =
        MessageDigest.isEqual(
            left.toByteArray(Charsets.UTF_8),
            right.toByteArray(Charsets.UTF_8)
        )

    private fun logSensitiveFailure(operation: String, error: Exception) {
        // Only the failure category is logged, never the stored values.
        Log.w(TAG, "$operation failed: ${error.javaClass.simpleName}")
    }

    private const val TAG = "SensitivePrefs"
}
