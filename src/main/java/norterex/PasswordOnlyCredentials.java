/*
 * Credentials that consist of a password alone, with no user name.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public record PasswordOnlyCredentials(@NotNull String password) implements Credentials
{
}
