/*
 * Checks how CredentialStore, SecretStorage and ServerAuthenticator persist, migrate and ask for
 * secrets, using a settings file and a secrets file in a per-test temporary directory. The helpers
 * build a store over settings.json with a no-op group listener, an authenticator for one fixed
 * URL, a SecretStorage already unlocked with master password "pw", and real certificates generated
 * by the JDK keytool. Tests that open dialogs first call SwtTestUtil.answer with the expected
 * shell title, then make the call that opens that shell. Many tests build a second store, storage
 * or authenticator over the same files to check what reached disk.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialsTest
{
    private static final String URL = "https://host/org/";
    /**
     * The dialog title "Login" must match the title that the getCredentials tests pass to
     * SwtTestUtil.answer, or their answers never fire.
     */
    private static final DialogCreator CREATOR = (cred, kp, ctx, f) -> f.createAlternateCredentialsDialog("Login", "Enter credentials", cred, kp, ctx);

    @TempDir
    Path dir;

    private Path file()
    {
        return dir.resolve("settings.json");
    }

    private Path keys()
    {
        return dir.resolve("secrets.json");
    }

    private CredentialStore open(SecretStorage secrets)
    {
        // The group id set {"devops"} is handed to the store unchanged; the migration test checks
        // that the listener receives this same instance.
        return CredentialStore.create(file(), groups -> {}, secrets, Set.of("devops"));
    }

    private static ServerAuthenticator authenticator(CredentialStore store, UiContext context)
    {
        // The id comes from this URL: getId() returns "host/org", and saved passwords are expected
        // under "azure/password/" plus that id, as in "azure/password/host/org".
        return new ServerAuthenticator(URL, "azure", "Azure", CREATOR, store, context);
    }

    private SecretStorage unlocked()
    {
        SecretStorage secrets = new SecretStorage(keys());
        // The callback ignores its create flag and always answers "pw", so the first call over a
        // fresh secrets.json sets up the key and later calls over the same file open it again.
        secrets.unlock(create -> "pw");
        return secrets;
    }

    private X509Certificate cert(String alias) throws Exception
    {
        Path store = dir.resolve("certs.p12");
        // Runs keytool from the running JDK to create an EC key pair under the given alias in
        // certs.p12; inheritIO sends keytool's output to the test log.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", alias, "-keyalg", "EC", "-dname", "CN=" + alias, "-keystore", store.toString(), "-storetype", "PKCS12",
                "-storepass", "changeit").inheritIO().start();
        // A nonzero exit fails here, before an empty or stale keystore is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        return (X509Certificate)ks.getCertificate(alias);
    }

    @Test
    void openDropsInvalidEntriesAndMigratesKeys() throws Exception
    {
        // Old-style input: the "keys" list with a "key-a" value, a password without an id, a
        // fingerprint with only an authority and a client certificate with only a url.
        Files.writeString(file(), """
                {"keys":["a"],"key-a":"s1","passwords":[{"userName":"x"},{"id":"h","userName":"bob"}],
                 "sslFingerprints":[{"authority":"h"}],"sslClientCertificates":[{"url":"h"}]}""");
        Set<String> groupIds = Set.of("devops");
        List<Set<String>> notified = new ArrayList<>();
        CredentialStore store = CredentialStore.create(file(), notified::add, new SecretStorage(keys()), groupIds);

        // Reads the file back, because create is expected to rewrite the settings file right away.
        JSONObject json = (JSONObject)new JSONParser().parse(Files.readString(file()));
        // Each name in "keys" is expected to move from "key-<name>" to "<name>", so "key-a"
        // becomes "a" and both old keys disappear.
        assertEquals("s1", json.get("a"));
        assertFalse(json.containsKey("key-a") || json.containsKey("keys"));
        // Of the two passwords only the one with an id remains; the incomplete fingerprint and
        // client certificate lists end up empty.
        assertEquals(1, ((List<?>)json.get("passwords")).size());
        assertEquals(List.of(), json.get("sslFingerprints"));
        assertEquals(List.of(), json.get("sslClientCertificates"));
        assertSame(groupIds, notified.getFirst());
        assertEquals("bob", store.findPassword("h").getUserName());
    }

    @Test
    void entriesAreReplacedFoundByPrefixAndSurviveReopening() throws Exception
    {
        SecretStorage secrets = new SecretStorage(keys());
        CredentialStore store = open(secrets);
        PasswordEntry first = PasswordEntry.create("h/o", secrets);
        first.setUserName("bob");
        store.addPassword(first);
        // Adding a second entry with the same id "h/o" replaces the first, so after reopening only
        // "eve" remains and "bob" appears nowhere in the file.
        PasswordEntry second = PasswordEntry.create("h/o", secrets);
        second.setUserName("eve");
        store.addPassword(second);
        X509Certificate cert = cert("one");
        store.addFingerprint(SslFingerprint.of("a/b", cert));
        ClientCertificate cc = ClientCertificate.create("a/b", secrets);
        cc.setFile(Path.of("/c.p12"));
        store.addClientCertificate(cc);
        store.setJqlQueries("[\"project = X\"]");

        CredentialStore again = open(secrets);
        assertEquals("eve", again.findPassword("h/o").getUserName());
        assertFalse(Files.readString(file()).contains("bob"));
        // Fingerprints are compared by value, independent of the id used to compute them, and
        // lookup matches stored ids as path prefixes: "a/b" covers "a/b/c" but not "a/bc".
        assertEquals(SslFingerprint.of("x", cert).getFingerprint(), again.findFingerprint("a/b/c").getFingerprint());
        assertNull(again.findFingerprint("a/bc"));
        assertEquals(Path.of("/c.p12"), again.findClientCertificate("a/b/c").getFile());
        assertNull(again.findClientCertificate("a/bc"));
        assertEquals("[\"project = X\"]", again.getJqlQueries());
    }

    @Test
    void constructorMigratesNumberedSecretWhileLocked() throws Exception
    {
        // Stores "old" under the key "7" through the storage that unlocked() already opened with
        // "pw".
        unlocked().unlock(create -> null).put("7", "old");
        // The passphrase field holds the number 7, which points at the secret stored under "7"
        // just above.
        Files.writeString(file(), "{\"passwords\":[{\"id\":\"host/org\",\"passphrase\":7}]}");

        // Built over a storage that was never unlocked; the secret is still expected under
        // "azure/password/host/org" afterwards.
        ServerAuthenticator auth = authenticator(open(new SecretStorage(keys())), null);
        assertEquals("host/org", auth.getId());
        assertEquals("old", unlocked().unlock(create -> null).get("azure/password/host/org"));
    }

    @Test
    void loadKeyAsksForTheMasterPassword() throws Exception
    {
        UiContext ctx = SwtTestUtil.context();
        SecretStorage secrets = new SecretStorage(keys());
        SwtTestUtil.answer("Master Password", s -> {
            SwtTestUtil.fill(s, "pw");
            SwtTestUtil.press(s, "OK");
        });
        // The first loadKey shows the master-password dialog; afterwards secrets.json holds a
        // "salt" and a "check" value.
        assertTrue(authenticator(open(secrets), ctx).loadKey());
        String stored = Files.readString(keys());
        assertTrue(stored.contains("\"salt\"") && stored.contains("\"check\""));
        // With no UI context this succeeds only because the shared secrets instance is already
        // unlocked.
        assertTrue(authenticator(open(secrets), null).loadKey());

        // A fresh SecretStorage is locked again: a wrong password, Cancel or a missing UI context
        // each make loadKey return false.
        ServerAuthenticator auth = authenticator(open(new SecretStorage(keys())), ctx);
        SwtTestUtil.answer("Master Password", s -> {
            SwtTestUtil.fill(s, "wrong");
            SwtTestUtil.press(s, "OK");
        });
        assertFalse(auth.loadKey());
        SwtTestUtil.answer("Master Password", s -> SwtTestUtil.press(s, "Cancel"));
        assertFalse(auth.loadKey());
        assertFalse(authenticator(open(new SecretStorage(keys())), null).loadKey());
    }

    @Test
    void getCredentialsAsksSavesAndReuses() throws Exception
    {
        UiContext ctx = SwtTestUtil.context();
        SecretStorage secrets = new SecretStorage(keys());
        CredentialStore store = open(secrets);
        ServerAuthenticator auth = authenticator(store, ctx);
        // Before the key is loaded, getCredentials throws instead of opening the login dialog.
        assertThrows(AuthenticationCancelledException.class, auth::getCredentials);
        secrets.unlock(create -> "pw");
        assertTrue(auth.loadKey());

        SwtTestUtil.answer("Login", s -> {
            SwtTestUtil.fill(s, "bob", "secret");
            SwtTestUtil.press(s, "OK");
        });
        assertEquals(new UserPasswordCredentials("bob", "secret"), auth.getCredentials());
        // An authenticator without UI over the same store returns the saved pair, so the dialog's
        // answer was stored, and the password also reaches the secret map.
        ServerAuthenticator quiet = authenticator(store, null);
        assertTrue(quiet.loadKey());
        assertEquals(new UserPasswordCredentials("bob", "secret"), quiet.getCredentials());
        assertEquals("secret", unlocked().unlock(create -> null).get("azure/password/host/org"));

        // After setPassword the authenticator without UI no longer returns the saved pair and,
        // with no dialog to show, throws.
        quiet.setPassword("hint");
        assertThrows(AuthenticationCancelledException.class, quiet::getCredentials);
        SwtTestUtil.answer("Login", s -> SwtTestUtil.press(s, "Cancel"));
        assertThrows(AuthenticationCancelledException.class, auth::getCredentials);
        SwtTestUtil.answer("Login", s -> {
            // A blank user name gives password-only credentials, and these are saved too, as the
            // next authenticator without UI shows.
            SwtTestUtil.fill(s, " ", "pw2");
            SwtTestUtil.press(s, "OK");
        });
        assertEquals(new PasswordOnlyCredentials("pw2"), auth.getCredentials());
        assertEquals(new PasswordOnlyCredentials("pw2"), quiet.getCredentials());
    }

    @Test
    void verifyCertificateAsksForNewAndChangedFingerprints() throws Exception
    {
        UiContext ctx = SwtTestUtil.context();
        X509Certificate one = cert("one");
        X509Certificate two = cert("two");
        CredentialStore store = open(new SecretStorage(keys()));
        ServerAuthenticator auth = authenticator(store, ctx);
        ServerAuthenticator quiet = authenticator(store, null);

        // Without a UI context an unknown certificate is rejected; once the dialog confirms it,
        // the stored fingerprint lets even that authenticator accept it.
        assertFalse(quiet.verifyCertificate("host:443", one));
        SwtTestUtil.answer("Server Fingerprint", s -> SwtTestUtil.press(s, "OK"));
        assertTrue(auth.verifyCertificate("host:443", one));
        assertTrue(quiet.verifyCertificate("host:443", one));

        List<String> labels = new ArrayList<>();
        SwtTestUtil.answer("Server Fingerprint", s -> {
            // Collects the label texts of the dialog's first child composite to check the
            // changed-fingerprint warning.
            for (Control c : ((Composite)s.getChildren()[0]).getChildren()) {
                if (c instanceof Label l) {
                    labels.add(l.getText());
                }
            }
            SwtTestUtil.press(s, "Cancel");
        });
        // Cancel on a changed fingerprint throws, while without a UI context the same check just
        // returns false.
        assertThrows(AuthenticationCancelledException.class, () -> auth.verifyCertificate("host:443", two));
        assertTrue(labels.contains("The server fingerprint has changed! Is the change correct?"));
        assertFalse(quiet.verifyCertificate("host:443", two));
    }

    @Test
    void getAuthenticationAsksForAndRemembersClientCertificate() throws Exception
    {
        UiContext ctx = SwtTestUtil.context();
        ServerAuthenticator auth = authenticator(open(unlocked()), ctx);
        // Before loadKey no client-certificate dialog is shown and the result is null.
        assertNull(auth.getAuthentication());
        assertTrue(auth.loadKey());
        SwtTestUtil.answer("Client Certificate for Azure", s -> SwtTestUtil.press(s, "Cancel"));
        assertNull(auth.getAuthentication());
        SwtTestUtil.answer("Client Certificate for Azure", s -> {
            SwtTestUtil.fill(s, "/c.p12", "cpw");
            SwtTestUtil.press(s, "OK");
        });
        Pair expected = new Pair(Path.of("/c.p12"), "cpw");
        assertEquals(expected, auth.getAuthentication());

        ServerAuthenticator reopened = authenticator(open(unlocked()), null);
        assertTrue(reopened.loadKey());
        assertEquals(expected, reopened.getAuthentication());
        // Replacing the passphrase with "x" leaves getAuthentication returning null for this
        // authenticator without UI.
        reopened.updatePassphrase("x");
        assertNull(reopened.getAuthentication());
    }

    @Test
    void reportErrorShowsDialog() throws Exception
    {
        CredentialStore store = open(new SecretStorage(keys()));
        ServerAuthenticator auth = authenticator(store, SwtTestUtil.context());
        SwtTestUtil.answer("Oops", s -> SwtTestUtil.press(s, "OK"));
        // The given title is the dialog title; with a null title the display name "Azure" is used,
        // and without a UI context the call must return without a dialog.
        auth.reportError("Oops", "failed", new IOException("boom"));
        SwtTestUtil.answer("Azure", s -> SwtTestUtil.press(s, "OK"));
        auth.reportError(null, "failed", new IOException("boom"));
        authenticator(store, null).reportError(null, "failed", new IOException("boom"));
    }
}
