package norterex;

/**
 * Host-provided receiver of the scanned statuses.
 */
public interface StatusSink extends ScanUi
{
    void send(FileStatus status);

    void send(EntryStatus status, PathState state);

    void send(SubmoduleStatus status);
}
