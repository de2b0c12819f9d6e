/*
 * Submit option that fires when the message gains focus after the working-tree changes differ from
 * those seen before. updateSelection records such a change in composedOnLastChange. shouldSubmit
 * consumes that flag once and submits only for empty input when no switch happened and the option
 * is active.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SubmitOnFocusOption extends SubmitOption {
    private boolean composedOnLastChange;
    public SubmitOnFocusOption(@NotNull OptionSettings settings) {
        super("message-focus", "Submit on Focus", "submitOnFocus", settings);
    }

    @Override
    public boolean updateSelection(@Nullable WorkingTreeChanges newChanges, @Nullable SelectionContext selectionContext) {
        WorkingTreeChanges previousChanges = this.selection;
        super.updateSelection(newChanges, selectionContext);
        // The or-assignment keeps the flag set across several updates until shouldSubmit consumes
        // it.
        composedOnLastChange |= hasChanged(newChanges, previousChanges);
        return false;
    }

    @Override
    public boolean shouldSubmit(@NotNull MessageProposal proposal, boolean isSwitched) {
        boolean submitImmediately = this.composedOnLastChange && !isSwitched && proposal.getInput().getText().isEmpty();
        // The flag is reset on every call, so one recorded change yields at most one submit.
        this.composedOnLastChange = false;
        return submitImmediately && this.isActive();
    }

    private static boolean hasChanged(@Nullable WorkingTreeChanges newChanges, @Nullable WorkingTreeChanges previousChanges) {
        if (newChanges == null) {
            return false;
        } else {
            Set stagedFiles = newChanges.getStagedFiles();
            Set indexModifiedFiles = newChanges.getModifiedFiles();
            Set conflictFiles = newChanges.getConflictFiles();
            // A change set with no staged, modified or conflict files never counts as a change;
            // against a missing previous set, any non-empty set does.
            if (indexModifiedFiles.isEmpty() && stagedFiles.isEmpty() && conflictFiles.isEmpty()) {
                return false;
            } else if (previousChanges == null) {
                return true;
            } else {
                return !stagedFiles.equals(previousChanges.getStagedFiles()) || !indexModifiedFiles.equals(previousChanges.getModifiedFiles()) || !conflictFiles.equals(previousChanges.getConflictFiles());
            }
        }
    }
}
