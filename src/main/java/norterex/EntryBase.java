package norterex;

/**
 * Common base of index entries and index directories.
 */
abstract class EntryBase
{
    private final Config path;

    EntryBase(Config path)
    {
        super();
        this.path = path;
    }

    Config getPath()
    {
        return path;
    }
}
