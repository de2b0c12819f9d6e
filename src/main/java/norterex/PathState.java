package norterex;

/**
 * How much of a path range is scanned: EMPTY = the entry itself, FLAT = a directory and its direct entries,
 * RECURSIVE = everything below.
 */
public enum PathState
{
    EMPTY, FLAT, RECURSIVE
}
