/*
 * Exposes the MessageInput holding the user's message text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface MessageProposal
{
    @NotNull
    MessageInput getInput();
}
