package norterex;

import java.util.List;

/**
 * Host-provided refresh of index entries (e.g. git update-index -q --refresh -- paths).
 */
public interface LfsCallback
{
    void updateIndex(List<Config> paths) throws StatusException;
}
