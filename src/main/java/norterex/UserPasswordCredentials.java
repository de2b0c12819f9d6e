/*
 * Immutable user-name and password pair used as a Credentials value.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public record UserPasswordCredentials(@NotNull String userName, @NotNull String password) implements Credentials
{
}
