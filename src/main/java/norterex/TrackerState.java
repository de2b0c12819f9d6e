package norterex;

/**
 * A path absent from the work tree.
 */
final class TrackerState extends FileInfo
{
    TrackerState()
    {
        super(null, PathKind.FILE, null, 0, 0, false, false, false, null);
    }
}
