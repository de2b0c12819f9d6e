package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Host-provided source of the index to scan against.
 */
public interface IndexProvider extends StatusListener
{
    @Nullable
    Index getIndex();
}
