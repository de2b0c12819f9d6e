/*
 * Pairs a server authority with the SHA-256 fingerprint of its certificate, computed by of or
 * loaded by fromStore from a settings node, and written back to a node by setElement.
 */
package norterex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The SHA-256 fingerprint of a server's certificate.
 */
public final class SslFingerprint
{
    private final String authority;
    private final String fingerprint;
    @Nullable
    private SettingsNode element;

    private SslFingerprint(@NotNull String authority, @NotNull String fingerprint, @Nullable SettingsNode element)
    {
        super();
        this.authority = authority;
        this.fingerprint = fingerprint;
        this.element = element;
    }

    @NotNull
    public static SslFingerprint of(@NotNull String authority, @NotNull X509Certificate certificate) throws CertificateException
    {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            // Hashes the DER encoding and prints 32 upper-case hex pairs joined by colons, 95
            // characters in all; a missing SHA-256 provider becomes CertificateException.
            return new SslFingerprint(authority, HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest), null);
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }

    @Nullable
    static SslFingerprint fromStore(@NotNull SettingsNode e)
    {
        String authority = e.getString("authority", null);
        String fingerprint = e.getString("fingerprint", null);
        // Either key missing, or not a string, means no stored fingerprint; the loaded object
        // keeps its node.
        return authority != null && fingerprint != null ? new SslFingerprint(authority, fingerprint, e) : null;
    }

    /**
     * Compares the fingerprints only: the stored one was found by authority prefix.
     */
    public static boolean matches(@NotNull SslFingerprint a, @NotNull SslFingerprint b)
    {
        return a.fingerprint.equals(b.fingerprint);
    }

    @NotNull
    public String getAuthority()
    {
        return this.authority;
    }

    @NotNull
    public String getFingerprint()
    {
        return this.fingerprint;
    }

    @Nullable
    public SettingsNode getElement()
    {
        return this.element;
    }

    public void setElement(@NotNull SettingsNode e)
    {
        this.element = e;
        // Each putString is its own write, so outside an enclosing write the two keys may be saved
        // in two separate file writes.
        e.putString("authority", this.authority);
        e.putString("fingerprint", this.fingerprint);
    }
}
