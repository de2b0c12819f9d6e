/*
 * Radio menu item for one CommitMessageMode. Choosing it stores the mode in the owner's property
 * and in the model, and its check mark follows model changes by comparing against the owner's
 * current mode.
 */
package norterex;

class ModeMenuItem extends MenuAction {
    final ComposeModeModel model;
    final CommitMessageMode modeValue;
    final CommitMessageAssistant owner;

    ModeMenuItem(CommitMessageAssistant owner, String title, ComposeModeModel model, CommitMessageMode modeValue) {
        super(title);
        this.owner = owner;
        this.model = model;
        this.modeValue = modeValue;
        setCheckable(true);
        setRadio(true);
        model.addListener((x) -> refreshChecked());
        refreshChecked();
    }

    @Override
    protected void onAction() {
        owner.modeProperty.set(modeValue);
        this.model.setMode(modeValue);
    }

    private void refreshChecked() {
        setSelected(modeValue == this.owner.getMode());
    }
}
