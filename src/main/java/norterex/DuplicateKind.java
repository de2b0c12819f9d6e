/*
 * Tells whether an index path and a status path are exactly equal, case included.
 */
package norterex;

public enum DuplicateKind
{
    none, duplicate;

    static DuplicateKind of(Config indexPath, Config statusPath)
    {
        return indexPath.equals(statusPath) ? none : duplicate;
    }
}
