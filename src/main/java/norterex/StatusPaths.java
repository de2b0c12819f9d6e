package norterex;

import java.util.HashMap;
import java.util.List;

/**
 * The paths of the statuses sent so far.
 */
final class StatusPaths extends HashMap<Config, Config>
{
    List<Config> getStatuses(Config directory)
    {
        return keySet().stream().filter(p -> p.startsWith(directory)).toList();
    }
}
