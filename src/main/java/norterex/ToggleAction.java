package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Checkable action which keeps its state in sync with the settings and the diff panel.
 */
public final class ToggleAction extends BaseAction
{
    private final DiffPanel diffPanel;
    private final CompareSettings settings;

    public ToggleAction(@NotNull DiffPanel diffPanel, @NotNull CompareSettings settings)
    {
        super();
        this.diffPanel = diffPanel;
        this.settings = settings;

        setCheckable(true);
        // The initial check state mirrors the stored setting.
        setChecked(settings.getValue());
    }

    @Override
    protected void performAction()
    {
        // Flips the checked state and passes the new value to both the settings and the panel so
        // all three agree.
        boolean enabled = !isChecked();
        setChecked(enabled);
        settings.setValue(enabled);
        diffPanel.setOption(enabled);
    }
}
