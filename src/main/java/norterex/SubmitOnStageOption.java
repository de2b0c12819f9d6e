/*
 * Submit option whose updateSelection asks for a submit when the index base commit differs between
 * the previous and new changes, the new index is staged, and the option is active.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SubmitOnStageOption extends SubmitOption {
    public SubmitOnStageOption(@NotNull OptionSettings settings) {
        super("index-stage", "Submit on Stage", "submitOnStage", settings);
    }

    @Override
    public boolean updateSelection(@Nullable WorkingTreeChanges newChanges, @Nullable SelectionContext selectionContext) {
        WorkingTreeChanges previousChanges = this.selection;
        super.updateSelection(newChanges, selectionContext);
        // Both change sets must be non-null; the first update after construction has no previous
        // changes and returns false.
        return this.isActive() && newChanges != null && previousChanges != null && !Objects.equals(getHeadCommit(newChanges), getHeadCommit(previousChanges)) && isStaged(newChanges);
    }

    private static @Nullable CommitId getHeadCommit(@NotNull WorkingTreeChanges context) {
        IndexState base = context.getIndexState();
        return base != null ? base.getCommit() : null;
    }

    private static boolean isStaged(@NotNull WorkingTreeChanges context) {
        IndexState base = context.getIndexState();
        return base != null && base.isStaged();
    }
}
