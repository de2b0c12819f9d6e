/*
 * Base for host actions. It holds mutable display properties plus a final run entry point that
 * delegates to the subclass's performAction.
 */
package norterex;

/**
 * An action the host shows as menu item or button.
 */
public abstract class BaseAction
{
    /**
     * Null until setName is called; the setters only store values and notify no one.
     */
    private String name;
    private String toolTip;
    private boolean checkable;
    private boolean checked;

    protected BaseAction()
    {
        super();
    }

    protected abstract void performAction();

    /**
     * Final, so every run goes through performAction, which subclasses override instead.
     */
    public final void run()
    {
        performAction();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getToolTip()
    {
        return toolTip;
    }

    public void setToolTip(String toolTip)
    {
        this.toolTip = toolTip;
    }

    public boolean isCheckable()
    {
        return checkable;
    }

    public void setCheckable(boolean checkable)
    {
        this.checkable = checkable;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }
}
