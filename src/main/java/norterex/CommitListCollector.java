/*
 * Query that copies the commits it is handed into a new mutable ArrayList, keeping their iteration
 * order.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class CommitListCollector implements GitQuery<Iterable<CommitId>, List<CommitId>>
{
    @Override
    public List<CommitId> apply(@NotNull Iterable<CommitId> commits)
    {
        List<CommitId> list = new ArrayList<>();
        commits.forEach(list::add);
        return list;
    }
}
