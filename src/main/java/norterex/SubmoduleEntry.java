/*
 * Immutable result for one submodule: its kind, its status and its resolved HEAD id, each possibly
 * null except status.
 */
package norterex;

import lombok.Value;

import org.eclipse.jgit.lib.ObjectId;

import org.jetbrains.annotations.Nullable;

@Value
class SubmoduleEntry
{
    @Nullable ObjectKind kind;
    StatusKind status;
    @Nullable ObjectId details;
}
