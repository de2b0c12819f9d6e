package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class KeyPrompts
{
    private KeyPrompts()
    {
    }

    /**
     * @return a prompt that asks in a MasterPasswordDialog, or gives null without a context.
     */
    @NotNull
    static KeyPrompt create(@Nullable UiContext context)
    {
        return create -> {
            if (context == null) {
                return null;
            }
            MasterPasswordDialog dialog = DialogRunner.showAndGetResult(() -> new MasterPasswordDialog(create, context));
            return dialog != null ? dialog.getPassword() : null;
        };
    }
}
