/*
 * Holds one stored SSL client certificate binding: a URL, a certificate file path, and a password.
 * Only the url and file are written to the settings node by saveTo; the password moves between
 * this object and a SecretVault through loadPassword and savePassword, under a key built from the
 * URL and product name. Instances come either from create, unattached, or from fromStore, bound to
 * an existing node. Access to the mutable fields is synchronized.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ClientCertificate extends SecretEntry {
    private final String url;
    private Path file;
    @Nullable
    private String password;
    private boolean rememberPassphrase;
    private String passphrase;

    public static ClientCertificate create(String url, SecretStorage settingsAccessor) {
        return new ClientCertificate(url, settingsAccessor);
    }

    /**
     * Returns null when the node lacks a url or a file path, so callers can drop incomplete
     * entries.
     */
    @Nullable
    public static ClientCertificate fromStore(SettingsNode e, SecretStorage settingsAccessor) {
        String url = e.getString("url", null);
        Path file = SettingsUtil.getPath("file", e);
        return url != null && file != null ? new ClientCertificate(url, file, e, settingsAccessor) : null;
    }

    private ClientCertificate(String url, SecretStorage settingsAccessor) {
        super(settingsAccessor);
        // Remembering defaults to true, so savePassword writes to the vault unless setPassword
        // turned it off.
        this.rememberPassphrase = true;
        this.url = url;
    }

    private ClientCertificate(String url, Path file, SettingsNode e, SecretStorage settingsAccessor) {
        super(settingsAccessor);
        this.rememberPassphrase = true;
        this.url = url;
        this.file = file;
        this.element = e;
    }

    @Override
    protected void saveTo(SettingsNode e) {
        e.putString("url", this.url);
        SettingsUtil.setPath("file", this.file, e);
    }

    public String getUrl() {
        return this.url;
    }

    public synchronized Path getFile() {
        return this.file;
    }

    public synchronized void setFile(Path file) {
        this.file = file;
        // Writes through only once the instance is attached to a settings node; an unattached
        // instance keeps the path in memory until saveTo runs.
        if (this.element != null) {
            SettingsUtil.setPath("file", file, this.element);
        }

    }

    @Nullable
    synchronized String loadPassword(@NotNull String product, @NotNull SecretVault holder) {
        // Caches the first non-null vault value; a null result leaves the field null, so the next
        // call asks the vault again.
        if (this.password == null) {
            this.password = holder.get(this.passwordKey(product));
        }

        return this.password;
    }

    @Nullable
    synchronized String getPassword() {
        return this.password;
    }

    synchronized void setPassword(@Nullable String password, boolean rememberPassphrase) {
        this.password = password;
        this.rememberPassphrase = rememberPassphrase;
    }

    @Nullable
    synchronized String savePassword(@NotNull String product, @NotNull SecretVault holder) {
        // When remembering is off the vault is left untouched, yet the in-memory password is still
        // returned for the current use.
        if (this.rememberPassphrase) {
            holder.put(this.passwordKey(product), this.password);
        }

        return this.password;
    }

    public synchronized String getPassphrase() {
        return this.passphrase;
    }

    public synchronized void setPassphrase(@Nullable String passphrase) {
        this.passphrase = passphrase;
    }

    private String passwordKey(@NotNull String product) {
        return CredentialRepository.buildSecretKey(this.url, product, "sslClientCertificatePassword");
    }

    void changePassphrase(@NotNull String server, @NotNull String product, @NotNull SecretMigrator migrator) {
        // Migrates a legacy numeric secret id, stored as the integer "passphrase" on this entry,
        // into the vault key for this product. This happens only when this certificate's URL and
        // the given server normalize to the same id.
        Integer oldId = this.getInteger("passphrase");
        if (oldId != null && AuthenticationProvider.toId(this.url).equals(AuthenticationProvider.toId(server))) {
            migrator.migrate(oldId, this.passwordKey(product));
        }

    }
}
