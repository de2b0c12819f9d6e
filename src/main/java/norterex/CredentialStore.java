/*
 * Persists the credential data for connections in one settings file: passwords, SSL server
 * fingerprints and SSL client certificates. Each kind is kept both as an in-memory list of entry
 * objects and as a node list under the settings root. The constructor rebuilds the lists from the
 * nodes, prunes nodes that cannot be parsed, and migrates old key entries. Lookups run under the
 * root's read lock and replacements under its write lock, so a list and its node list change
 * together. Fingerprints and client certificates are matched by path-segment prefix, passwords by
 * exact id.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CredentialStore extends SettingsFile implements CredentialRepository, DevOpsSettings {
    private static final Logger LOG = Logs.get("sc.devOps");
    private final SettingsList passwordStore;
    private final SettingsList fingerprintStore;
    private final SettingsList certificateStore;
    private final SecretStorage settings;
    /**
     * Entries here mirror the nodes of the matching SettingsList; the add methods keep the two in
     * step.
     */
    private final List passwords = new ArrayList();
    private final List fingerprints = new ArrayList();
    private final List clientCertificates = new ArrayList();

    public static CredentialStore create(Path file, SettingsListener changeListener, SecretStorage settingsAccessor, @NotNull Set groupIds) {
        return new CredentialStore(file, changeListener, settingsAccessor, groupIds);
    }

    private CredentialStore(Path file, SettingsListener changeListener, SecretStorage settingsAccessor, Set groupIds) {
        super(file, changeListener, null, groupIds);
        this.settings = settingsAccessor;
        this.passwordStore = this.root.getList("passwords");
        Iterator elements = this.passwordStore.getElements().iterator();

        String secret;
        while(elements.hasNext()) {
            SettingsNode credentialsElement = (SettingsNode)elements.next();
            PasswordEntry credentials = PasswordEntry.fromStore(credentialsElement, settingsAccessor);
            if (credentials != null) {
                this.passwords.add(credentials);
            } else {
                // A node that fromStore rejects is dropped from the stored list instead of being
                // kept.
                this.passwordStore.remove(credentialsElement);
            }
        }

        this.fingerprintStore = this.root.getList("sslFingerprints");
        elements = this.fingerprintStore.getElements().iterator();

        while(elements.hasNext()) {
            SettingsNode e = (SettingsNode)elements.next();
            SslFingerprint fingerprint = SslFingerprint.fromStore(e);
            if (fingerprint != null) {
                this.fingerprints.add(fingerprint);
            } else {
                this.fingerprintStore.remove(e);
            }
        }

        this.certificateStore = this.root.getList("sslClientCertificates");
        elements = this.certificateStore.getElements().iterator();

        while(elements.hasNext()) {
            SettingsNode e = (SettingsNode)elements.next();
            ClientCertificate cc = ClientCertificate.fromStore(e, settingsAccessor);
            if (cc != null) {
                this.clientCertificates.add(cc);
            } else {
                this.certificateStore.remove(e);
            }
        }

        // Move old "key-<id>" entries listed under "keys" to plain "<id>" entries.
        List ids = SettingsUtil.getStringList("keys", new ArrayList(), this.root);
        Iterator idIterator = ids.iterator();

        while(idIterator.hasNext()) {
            String id = (String)idIterator.next();
            secret = this.root.getString("key-" + id, null);
            // If the old entry is missing, nothing is copied, but the "key-<id>" name is still
            // removed, and so is the "keys" list afterwards, leaving nothing for the next load to
            // migrate.
            if (secret != null) {
                this.root.putString(id, secret);
            }

            this.root.remove("key-" + id);
        }

        this.root.remove("keys");
    }

    @Override
    public SecretStorage getSettings() {
        return this.settings;
    }

    @Override
    @Nullable
    public PasswordEntry findPassword(@NotNull String server) {
        // Returns the first entry whose id equals server exactly; addPassword removes same-id
        // entries before adding, so after an add through it at most one entry matches.
        return ((LockedSettingsNode)this.root).read(() -> {
            LOG.debug("Get password for '" + server + "'.");
            Iterator it = this.passwords.iterator();

            PasswordEntry credential;
            do {
                if (!it.hasNext()) {
                    return null;
                }

                credential = (PasswordEntry)it.next();
            } while(!Objects.equals(server, credential.getId()));

            return credential;
        });
    }

    @Override
    public void addPassword(@NotNull PasswordEntry credential) {
        ((LockedSettingsNode)this.root).write(() -> {
            String server = credential.getId();
            LOG.debug("Add password for '" + server + "'.");
            // Re-adding the instance that is already stored is a no-op; otherwise the new entry
            // must not yet be bound to a node, which the assertion checks.
            if (this.findPassword(server) == credential) {
                return null;
            } else {
                Asserts.isTrue(credential.getElement() == null);
                LOG.debug("Remove password for '" + server + "'.");
                Iterator it = this.passwords.iterator();

                // Removes every existing entry with the same id together with its node, then
                // appends the new entry and binds it to a freshly added node.
                while(it.hasNext()) {
                    PasswordEntry current = (PasswordEntry)it.next();
                    if (Objects.equals(server, current.getId())) {
                        it.remove();
                        SettingsNode e = current.getElement();
                        if (e != null) {
                            this.passwordStore.remove(e);
                        }
                    }
                }

                this.passwords.add(credential);
                credential.setElement(this.passwordStore.add());
                return null;
            }
        });
    }

    @Override
    @Nullable
    public ClientCertificate findClientCertificate(String authority) {
        // Returns the first certificate, in list order, whose URL is a segment prefix of
        // authority. With both "host" and "host/repo" stored, a lookup of "host/repo/x" returns
        // whichever was added earlier.
        return ((LockedSettingsNode)this.root).read(() -> {
            Iterator it = this.clientCertificates.iterator();

            ClientCertificate cc;
            do {
                if (!it.hasNext()) {
                    return null;
                }

                cc = (ClientCertificate)it.next();
            } while(!isPathPrefix(cc.getUrl(), authority));

            return cc;
        });
    }

    @Override
    public void addClientCertificate(ClientCertificate cc) {
        ((LockedSettingsNode)this.root).write(() -> {
            // The identity check uses a prefix lookup on the certificate's own URL, while the
            // removal below matches URLs exactly, so only entries with an identical URL are
            // replaced.
            if (this.findClientCertificate(cc.getUrl()) == cc) {
                return null;
            } else {
                Asserts.isTrue(cc.getElement() == null);
                Iterator it = this.clientCertificates.iterator();

                while(it.hasNext()) {
                    ClientCertificate current = (ClientCertificate)it.next();
                    if (Objects.equals(current.getUrl(), cc.getUrl())) {
                        it.remove();
                        SettingsNode e = current.getElement();
                        if (e != null) {
                            this.certificateStore.remove(e);
                        }
                    }
                }

                this.clientCertificates.add(cc);
                cc.setElement(this.certificateStore.add());
                return null;
            }
        });
    }

    @Override
    @Nullable
    public SslFingerprint findFingerprint(String authority) {
        return ((LockedSettingsNode)this.root).read(() -> {
            Iterator it = this.fingerprints.iterator();

            SslFingerprint f;
            do {
                if (!it.hasNext()) {
                    return null;
                }

                f = (SslFingerprint)it.next();
            } while(!isPathPrefix(f.getAuthority(), authority));

            return f;
        });
    }

    @Override
    public void addFingerprint(SslFingerprint fingerprint) {
        ((LockedSettingsNode)this.root).write(() -> {
            // As with certificates, replacement removes only fingerprints whose authority equals
            // the new one exactly; entries that merely match by prefix stay.
            if (this.findFingerprint(fingerprint.getAuthority()) == fingerprint) {
                return null;
            } else {
                Asserts.isTrue(fingerprint.getElement() == null);
                Iterator it = this.fingerprints.iterator();

                while(it.hasNext()) {
                    SslFingerprint current = (SslFingerprint)it.next();
                    if (Objects.equals(current.getAuthority(), fingerprint.getAuthority())) {
                        it.remove();
                        SettingsNode e = current.getElement();
                        if (e != null) {
                            this.fingerprintStore.remove(e);
                        }
                    }
                }

                this.fingerprints.add(fingerprint);
                fingerprint.setElement(this.fingerprintStore.add());
                return null;
            }
        });
    }

    @Override
    @Nullable
    public String getJqlQueries() {
        // The queries are kept as one opaque JSON string under a fixed key; the result is null
        // when they were never set.
        return this.root.getString("jira.jqlQueries", null);
    }

    @Override
    public void setJqlQueries(@NotNull String json) {
        this.root.putString("jira.jqlQueries", json);
    }

    @Override
    public void changePassphrase(@NotNull String server, @NotNull String product, @NotNull SecretMigrator migrator) {
        // Asks every password entry and client certificate to migrate its legacy secret for
        // server; each entry decides whether its own id matches.
        Iterator it = this.passwords.iterator();

        while(it.hasNext()) {
            PasswordEntry password = (PasswordEntry)it.next();
            password.changePassphrase(server, product, migrator);
        }

        it = this.clientCertificates.iterator();

        while(it.hasNext()) {
            ClientCertificate cc = (ClientCertificate)it.next();
            cc.changePassphrase(server, product, migrator);
        }

    }

    // Compares "/"-separated segments, so "a/b" is a prefix of "a/b/c" but not of "a/bc".
    private static boolean isPathPrefix(String prefix, String path) {
        // String.split drops trailing empty parts, so "a/b/" behaves like "a/b", while a leading
        // slash yields an empty first segment that must match too. For example, prefix "h/r"
        // against path "h" fails the length check, since 2 > 1.
        String[] prefixParts = prefix.split("/");
        String[] pathParts = path.split("/");
        if (pathParts.length < prefixParts.length) {
            return false;
        } else {
            for(int i = 0; i < prefixParts.length; ++i) {
                if (!prefixParts[i].equals(pathParts[i])) {
                    return false;
                }
            }

            return true;
        }
    }
}
