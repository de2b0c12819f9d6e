/*
 * Checkable menu entry that mirrors an option's setting and is enabled only during a merge;
 * clicking stores the inverse of isActive.
 */
package norterex;

class SubmitOptionMenuItem extends MenuAction {
    final SubmitOption option;

    SubmitOptionMenuItem(SubmitOption option, String title) {
        super(title);
        this.option = option;
        setCheckable(true);
        setSelected(option.isConfigured());
        setEnabled(option.isMerging());
    }

    @Override
    protected void onAction() {
        this.option.settings.setBoolean(this.option.key, !this.option.isActive());
    }
}
