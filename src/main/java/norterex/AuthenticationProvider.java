package norterex;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Credentials and certificate checks for one server.
 */
public interface AuthenticationProvider
{
    /**
     * @return the server without a leading "scheme://" and trailing '/'; applying it twice gives the same result.
     */
    @NotNull
    static String toId(@NotNull String server)
    {
        return server.replaceFirst("^([a-zA-Z][a-zA-Z0-9+.-]*://)+", "").replaceFirst("/+$", "");
    }

    @NotNull
    String getId();

    @NotNull
    Credentials getCredentials() throws AuthenticationCancelledException;

    void setPassword(@Nullable String password);

    boolean verifyCertificate(@NotNull String authority, @NotNull X509Certificate certificate) throws CertificateException, AuthenticationCancelledException;

    @Nullable
    Pair getAuthentication();

    void reportError(@Nullable String title, @NotNull String message, @NotNull Throwable cause);

    void updatePassphrase(@Nullable String passphrase);

    boolean loadKey();
}
