/*
 * Base for submit triggers. It stores the latest changes and selection context, derives whether
 * the option is active, and supplies a menu item when submit options are enabled globally.
 * Subclasses override updateSelection, calling super first, and shouldSubmit; the base returns
 * false from both.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SubmitOption {
    private final @NotNull String title;
    final @NotNull String key;
    protected final @NotNull String id;
    protected final @NotNull OptionSettings settings;
    protected @Nullable WorkingTreeChanges selection;
    private @Nullable SelectionContext selectionContext;

    protected SubmitOption(@NotNull String id, @NotNull String title, @NotNull String key, @NotNull OptionSettings settings) {
        super();
        this.id = id;
        this.title = title;
        this.key = key;
        this.settings = settings;
    }

    /**
     * Returns null while the global submitOptions property is off, so no menu entry is created.
     */
    public final @Nullable MenuAction createMenuItem() {
        if (!CommitMessageAssistant.submitOptionsProperty.getValue()) {
            return null;
        } else {
            return new SubmitOptionMenuItem(this, this.title);
        }
    }

    /**
     * Active requires a MERGE operation in the selection context, the global property, and this
     * option's own boolean setting.
     */
    protected final boolean isActive() {
        return this.isMerging() && this.isConfigured();
    }

    protected final boolean isConfigured() {
        return CommitMessageAssistant.submitOptionsProperty.getValue() && this.settings.getBoolean(this.key);
    }

    protected final boolean isMerging() {
        return this.selectionContext != null && this.selectionContext.getOperation().getKind() == CommitMessageMode.MERGE;
    }

    public boolean updateSelection(@Nullable WorkingTreeChanges newChanges, @Nullable SelectionContext selectionContext) {
        this.selection = newChanges;
        this.selectionContext = selectionContext;
        return false;
    }

    public boolean shouldSubmit(MessageProposal proposal, boolean isSwitched) {
        return false;
    }
}
