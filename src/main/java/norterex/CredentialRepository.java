/*
 * Declares lookups and stores for passwords, client certificates and SSL fingerprints, keyed by
 * server or authority, and a passphrase change through a migrator.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stored passwords, SSL fingerprints and client certificates.
 */
public interface CredentialRepository
{
    @NotNull
    static String buildSecretKey(@NotNull String url, @NotNull String product, @NotNull String kind)
    {
        return product + "/" + kind + "/" + url;
    }

    @NotNull
    SecretStorage getSettings();

    @Nullable
    PasswordEntry findPassword(@NotNull String server);

    void addPassword(@NotNull PasswordEntry credential);

    @Nullable
    ClientCertificate findClientCertificate(@NotNull String authority);

    void addClientCertificate(@NotNull ClientCertificate cc);

    @Nullable
    SslFingerprint findFingerprint(@NotNull String authority);

    void addFingerprint(@NotNull SslFingerprint fingerprint);

    void changePassphrase(@NotNull String server, @NotNull String product, @NotNull SecretMigrator migrator);
}
