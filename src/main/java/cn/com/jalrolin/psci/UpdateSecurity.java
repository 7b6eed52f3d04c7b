/*
 * Static checks for an APK update: request validates the manifest values, hash compares a
 * downloaded file's SHA-256 with the expected digest, and identity compares package names,
 * versions and signer sets. Each check throws SecurityException on any mismatch.
 */
package cn.com.jalrolin.psci;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;

final class UpdateSecurity {
    static final long MAX_BYTES = 128L * 1024 * 1024;

    /**
     * Requires https to one fixed host on the default port or 443, with no user info, query or
     * fragment, and a single path segment ending in .apk. For example, "/app-1.2.apk" passes but
     * "/dir/app.apk" fails. The hash must be 64 hex digits, version positive, and size from 1 byte
     * to 128 MiB.
     */
    static void request(String address, String hash, Long version, Long size) throws Exception {
        URI uri = new URI(address);
        if (!"https".equals(uri.getScheme()) || !"download.app-vendor.example".equals(uri.getHost()) ||
            (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null ||
            uri.getQuery() != null || uri.getFragment() != null ||
            !uri.getRawPath().matches("/[A-Za-z0-9._-]+\\.apk") ||
            !hash.matches("(?i)[a-f0-9]{64}") || version == null || version <= 0 ||
            size == null || size <= 0 || size > MAX_BYTES) {
            throw new SecurityException("Invalid manifest");
        }
    }

    static void hash(File file, String expected) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 16];
            for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder actual = new StringBuilder();
        // Builds lowercase hex of the 32-byte digest; the comparison ignores case, matching the
        // case-insensitive pattern in request.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
        if (!actual.toString().equalsIgnoreCase(expected)) throw new SecurityException("Hash");
    }

    static void identity(String installed, String next, long currentVersion, long targetVersion,
                         long manifestVersion, Set<String> installedSigners, Set<String> nextSigners) {
        // The target version must equal the manifest's and exceed the installed one, and the
        // signer sets must be equal and non-empty.
        if (!installed.equals(next) || targetVersion != manifestVersion ||
            targetVersion <= currentVersion || installedSigners.isEmpty() ||
            !installedSigners.equals(nextSigners)) {
            throw new SecurityException("Package identity");
        }
    }
}
