/*
 * Five conflict kinds as plain constants, with no behaviour.
 */
package norterex;

public enum ConflictKind
{
    ours, oursOnly, theirs, theirsOnly, both
}
