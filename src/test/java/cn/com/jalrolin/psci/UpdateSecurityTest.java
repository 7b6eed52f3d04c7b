/*
 * Plain unit tests of the update checks. UpdateRequest.from must throw SecurityException on any
 * broken manifest rule, UpdateSecurity.hash compares a file's SHA-256 with the expected hex in
 * either case, and UpdateSecurity.identity compares packages, versions and signer sets.
 */
package cn.com.jalrolin.psci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

public class UpdateSecurityTest {
    /**
     * The SHA-256 of the three ASCII bytes abc, which the hash test writes to its file.
     */
    private static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
    private static final String VALID = "{\"url\":\"https://download.app-vendor.example/app-1.2.apk\","
        + "\"sha256\":\"" + ABC_SHA256 + "\",\"versionCode\":42,\"size\":1024}";

    private static UpdateRequest request(String manifest) throws Exception {
        // The PluginCall is built with a null message handler and the manifest as its data, so no
        // bridge or activity is involved.
        return UpdateRequest.from(new PluginCall(null, "Update", "1", "check", new JSObject(manifest)));
    }

    @Test
    public void fromKeepsAManifestThatPassesEveryRule() throws Exception {
        // Naming the default port 443 explicitly still passes, and address keeps the URL as given.
        final UpdateRequest request = request(VALID.replace("example/", "example:443/"));
        assertEquals("https://download.app-vendor.example:443/app-1.2.apk", request.address);
        assertEquals(ABC_SHA256, request.hash);
        assertEquals(42, request.version);
        assertEquals(1024, request.size);
    }

    @Test
    public void fromRejectsEachBrokenRule() {
        // Each pair replaces one piece of VALID to break a single rule: plain http, another host,
        // port 8443, user info, a query, a fragment, a subdirectory, a non-.apk name, a non-hex or
        // 63-character hash, a fractional, zero, quoted or over Integer.MAX_VALUE version, a size
        // of 128 MiB plus one byte, and a missing size.
        final String[][] breaks = {
            { "https://", "http://" }, { "download.app-vendor", "other.app-vendor" }, { "example/", "example:8443/" },
            { "https://", "https://user@" }, { ".apk\"", ".apk?v=1\"" }, { ".apk\"", ".apk#top\"" },
            { "/app-1.2.apk", "/dir/app.apk" }, { "/app-1.2.apk", "/app.zip" }, { "5ad\"", "5ag\"" }, { "5ad\"", "5a\"" },
            { ":42", ":3.5" }, { ":42", ":0" }, { ":42", ":\"42\"" }, { ":42", ":2147483648" },
            { ":1024", ":134217729" }, { ",\"size\":1024", "" },
        };
        for (String[] rule : breaks) {
            final String manifest = VALID.replace(rule[0], rule[1]);
            assertThrows(manifest, SecurityException.class, () -> request(manifest));
        }
    }

    @Test
    public void hashComparesTheFilesSha256IgnoringCase() throws Exception {
        final File file = File.createTempFile("update-", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        UpdateSecurity.hash(file, ABC_SHA256.toUpperCase());
        // Replacing each a with b changes the expected digest, so the comparison throws.
        assertThrows(SecurityException.class, () -> UpdateSecurity.hash(file, ABC_SHA256.replace('a', 'b')));
    }

    @Test
    public void identityNeedsTheSamePackageANewerManifestVersionAndTheSameSigners() {
        final Set<String> signers = Collections.singleton("signer");
        // In the passing call both packages match, 42 exceeds 41, the fifth argument equals the
        // fourth and the signer sets match; each later call breaks one of these, including two
        // empty signer sets.
        UpdateSecurity.identity("app", "app", 41, 42, 42, signers, signers);
        assertThrows(SecurityException.class, () -> UpdateSecurity.identity("app", "other", 41, 42, 42, signers, signers));
        assertThrows(SecurityException.class, () -> UpdateSecurity.identity("app", "app", 41, 42, 43, signers, signers));
        assertThrows(SecurityException.class, () -> UpdateSecurity.identity("app", "app", 42, 42, 42, signers, signers));
        assertThrows(SecurityException.class, () -> UpdateSecurity.identity("app", "app", 41, 42, 42,
            Collections.emptySet(), Collections.emptySet()));
        assertThrows(SecurityException.class, () -> UpdateSecurity.identity("app", "app", 41, 42, 42,
            signers, Collections.singleton("stranger")));
    }
}
