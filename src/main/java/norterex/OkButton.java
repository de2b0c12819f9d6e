package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The label of a dialog's OK button.
 */
public final class OkButton
{
    @NotNull
    public String getLabel()
    {
        return "OK";
    }
}
