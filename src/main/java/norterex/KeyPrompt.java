package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Asks for the master password; create is true when none exists yet.
 */
public interface KeyPrompt
{
    @Nullable
    String askMasterPassword(boolean create);
}
