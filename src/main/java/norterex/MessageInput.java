package norterex;

import org.jetbrains.annotations.NotNull;

public interface MessageInput
{
    /**
     * @return the user's text in the message field.
     */
    @NotNull
    String getText();
}
