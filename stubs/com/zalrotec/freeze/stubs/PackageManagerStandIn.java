/*
 * The run sets the installed app's signer by writing into the package info this shadow keeps for
 * the app. CommittedSession.commit leaves the session id and receiver in shared static fields,
 * which answerLastSession then reads and clears, so a commit must come before its answer.
 */
package com.zalrotec.freeze.stubs;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's package manager where Robolectric has none: the signers of an APK
 * archive, the signer of the installed app and the system's answer to an install session.
 * Installed as a shadow by robolectric.properties. An archive is read afresh at each call, as on a
 * device; asked for with its signers, it is parsed as Robolectric does and its JAR (v1) signers are
 * read with the JDK's jar verification; an archive with an unsigned or tampered entry does not
 * parse, as on a device. The installed app carries the signer a run gives it with
 * {@link #installedSigner}, as the device holds it.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageManagerStandIn extends ShadowApplicationPackageManager {
    private static final int SIGNER_FLAGS = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

    /** The certificate the installed app is signed with, as the device holds it. */
    public static void installedSigner(Context ctx, Certificate certificate) throws CertificateEncodingException {
        PackageManagerStandIn pm = Shadow.extract(ctx.getPackageManager());
        withSigners(pm.getInternalMutablePackageInfo(ctx.getPackageName()), SIGNER_FLAGS,
            Collections.singletonList(new Signature(certificate.getEncoded())));
    }

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        // Robolectric keeps each archive it has loaded by its path for the whole run; a device reads
        // the file afresh at each call, so the archive is parsed from a copy at a path of its own.
        File copy = null;
        try {
            copy = File.createTempFile("archive", ".apk");
            Files.copy(Paths.get(archiveFilePath), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            PackageInfo info = super.getPackageArchiveInfo(copy.getPath(), flags & ~SIGNER_FLAGS);
            if (info == null || (flags & SIGNER_FLAGS) == 0) return info;
            // Only JAR (v1) signatures are read here, so an archive signed only with APK Signature
            // Scheme v2 or later gives null, while a device accepts it and reports its signer.
            List<Signature> signers = jarSigners(copy.getPath());
            return signers.isEmpty() ? null : withSigners(info, flags, signers);
        } catch (IOException e) {
            return null;
        } finally {
            if (copy != null) copy.delete();
        }
    }

    private static PackageInfo withSigners(PackageInfo info, int flags, List<Signature> signers) {
        Signature[] array = signers.toArray(new Signature[0]);
        if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = array;
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            info.signingInfo = new SigningInfo();
            Shadows.shadowOf(info.signingInfo).setSignatures(array);
        }
        return info;
    }

    /** The signers of every entry of a JAR-signed archive; empty when any entry is unsigned or fails verification. */
    private static List<Signature> jarSigners(String path) {
        Set<Certificate> certificates = new LinkedHashSet<>();
        byte[] buffer = new byte[65536];
        try (JarFile jar = new JarFile(path, true)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // The entry is verified as it is read to its end; a mismatch throws.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) { }
                }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return Collections.emptyList();
                for (CodeSigner s : codeSigners) certificates.add(s.getSignerCertPath().getCertificates().get(0));
            }
            List<Signature> out = new ArrayList<>();
            for (Certificate c : certificates) out.add(new Signature(c.getEncoded()));
            return out;
        } catch (IOException | SecurityException | CertificateEncodingException e) {
            return Collections.emptyList();
        }
    }

    private static volatile IntentSender committedReceiver;
    private static volatile int committedSession = -1;

    /**
     * A committed session waits for the system's answer, as on a device (Robolectric's own commit
     * answers at once, with no status).
     */
    @Implements(value = PackageInstaller.Session.class, isInAndroidSdk = false)
    public static class CommittedSession extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // Only the last commit is kept: a second commit before an answer replaces the first,
            // whereas on a device each committed session gets its own status.
            committedSession = ReflectionHelpers.getField(this, "sessionId");
            committedReceiver = statusReceiver;
        }
    }

    /** The system's answer to the app's last committed install session: [status] for the app's package; false when none waits. */
    public static boolean answerLastSession(Context ctx, int status) throws IntentSender.SendIntentException {
        IntentSender receiver = committedReceiver;
        if (receiver == null) return false;
        committedReceiver = null;
        receiver.sendIntent(ctx, 0, new Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, committedSession)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, ctx.getPackageName()), null, null);
        return true;
    }
}
