package com.zalrotec.freeze

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.lang.ref.WeakReference
import java.security.MessageDigest

/**
 * Проверяет скачанный APK ДО того, как он уйдёт в системный установщик:
 * одинаковый packageName, не старше установленной версии и одна подпись
 * с уже установленным приложением.
 */
object ApkUpdateVerifier {

    data class Result(val valid: Boolean, val error: String? = null)

    fun verify(context: Context, apkFile: File): Result {
        /**
         * Missing paths, directories and files under 1 KiB are rejected before PackageManager
         * tries to parse anything.
         */
        if (!apkFile.isFile || apkFile.length() < 1024)
            return Result(false, "APK-файл пуст или повреждён")

        val pm = context.packageManager
        /**
         * The same flags are used for the installed package and the archive, so both sides carry
         * the same kind of signer data.
         */
        val flags = if (Build.VERSION.SDK_INT >= 28) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val installed = try {
            pm.getPackageInfo(context.packageName, flags)
        } catch (_: Exception) {
            return Result(false, "Не удалось прочитать подпись установленного приложения")
        }
        /**
         * A parse exception and a null result both end in the same "not recognised" result.
         */
        val candidate = try {
            pm.getPackageArchiveInfo(apkFile.absolutePath, flags)
        } catch (_: Exception) { null }
            ?: return Result(false, "Файл не распознан как APK")

        if (candidate.packageName != context.packageName)
            return Result(false, "APK предназначен для другого приложения")

        /**
         * Equal version codes pass, so reinstalling the same build is accepted. Only a lower code
         * is rejected.
         */
        if (versionCode(candidate) < versionCode(installed))
            return Result(false, "Версия APK старее установленной")

        /**
         * Any exception while comparing signers counts as a mismatch, never as a match.
         */
        val sameSigner = try {
            if (Build.VERSION.SDK_INT >= 28) {
                verifyModernSigners(installed, candidate)
            } else {
                verifyLegacySigners(installed, candidate)
            }
        } catch (_: Exception) { false }
        return if (sameSigner) Result(true)
        else Result(false, "Подпись APK не совпадает с установленным приложением")
    }

    // API 28+: сравниваем текущие signing-сертификаты обоих APK при простой
    // подписи; при ротации ключа разрешаем совпадение по signing history
    // (подпись старым ключом). Если только один из APK подписан несколькими
    // сертификатами — отклоняем; при нескольких подписях наборы должны совпасть.
    private fun verifyModernSigners(installed: PackageInfo, candidate: PackageInfo): Boolean {
        val installedSigning = installed.signingInfo ?: return false
        val candidateSigning = candidate.signingInfo ?: return false
        val installedCurrent = digestSet(installedSigning.apkContentsSigners)
        val candidateCurrent = digestSet(candidateSigning.apkContentsSigners)
        if (installedCurrent.isEmpty() || candidateCurrent.isEmpty()) return false

        val installedMulti = installedSigning.hasMultipleSigners()
        val candidateMulti = candidateSigning.hasMultipleSigners()
        // A single-signer package and a multi-signer package are never accepted for each other.
        // Multi-signer sets must match exactly, with no rotation.
        if (installedMulti != candidateMulti) return false
        if (installedMulti) return installedCurrent == candidateCurrent

        // Одна подпись: допускаем переход на новый ключ, только если установленный
        // сертификат присутствует в истории подписей кандидата.
        val installedSingle = installedCurrent.singleOrNull() ?: return false
        // An empty history falls back to the current signers, so a same-key update still matches.
        // For example, installed key A and candidate key B with history [A, B] is accepted;
        // history [B] alone is rejected.
        val candidateHistory = digestSet(candidateSigning.signingCertificateHistory)
            .ifEmpty { candidateCurrent }
        return candidateHistory.contains(installedSingle)
    }

    @Suppress("DEPRECATION")
    private fun verifyLegacySigners(installed: PackageInfo, candidate: PackageInfo): Boolean {
        val installedDigests = digestSet(installed.signatures)
        val candidateDigests = digestSet(candidate.signatures)
        // Two empty sets are equal, so the emptiness check stops a pair with no signatures from
        // passing.
        return installedDigests.isNotEmpty() && installedDigests == candidateDigests
    }

    private fun digestSet(signatures: Array<Signature>?): Set<String> {
        if (signatures.isNullOrEmpty()) return emptySet()
        // Each certificate becomes a 64-character lowercase hex SHA-256 string. Set comparison
        // ignores order and duplicates.
        return signatures.mapTo(LinkedHashSet(signatures.size)) { signature ->
            val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            digest.joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Before API 28 only the 32-bit versionCode is read. From 28 on, longVersionCode is used.
     */
    @Suppress("DEPRECATION")
    private fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

    /**
     * A PackageInstaller status callback: true when it ends the session. A pending user action
     * is not an end: the installer's confirmation screen is started (from the activity when it
     * is still there) and the next callback is awaited. A success for another package is not an
     * end either.
     */
    fun classifyInstallCallback(
        app: Context,
        intent: Intent,
        status: Int,
        activityRef: WeakReference<Activity>,
        expectedPackage: String,
    ): Boolean {
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirm = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            } ?: return true
            val activity = activityRef.get()?.takeUnless { it.isFinishing || it.isDestroyed }
            try {
                if (activity != null) activity.startActivity(confirm)
                else app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {
                return true
            }
            return false
        }
        val pkg = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
        return status != PackageInstaller.STATUS_SUCCESS || pkg == null || pkg == expectedPackage
    }
}
