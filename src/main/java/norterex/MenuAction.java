/*
 * Base for menu items: subclasses implement onAction, which the final performAction forwards to.
 * The title becomes the item's name at construction. Radio style and enabled state are kept here
 * as plain flags for menu builders to read, while the selection goes to the inherited setChecked.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A menu item of the AI features.
 */
public abstract class MenuAction extends BaseAction
{
    private boolean radio;
    private boolean enabled = true;

    protected MenuAction(@NotNull String title)
    {
        super();
        setName(title);
    }

    protected abstract void onAction();

    @Override
    protected final void performAction()
    {
        onAction();
    }

    protected final void setSelected(boolean selected)
    {
        setChecked(selected);
    }

    protected final void setRadio(boolean radio)
    {
        this.radio = radio;
    }

    public final boolean isRadio()
    {
        return radio;
    }

    protected final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }
}
