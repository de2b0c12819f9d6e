/*
 * Fixed set of four line kinds, compared by identity, since the private constructor allows no
 * other instances. EQUAL is in both files, REMOVED only in the old one, ADDED only in the new one,
 * and AUXILIARY in neither.
 */
package norterex;

/**
 * Type of a line in a diff output.
 */
public final class DiffLineType
    extends NamedConstant
{
    public static final DiffLineType EQUAL = new DiffLineType("Equal");
    public static final DiffLineType ADDED = new DiffLineType("Added");
    public static final DiffLineType REMOVED = new DiffLineType("Removed");
    public static final DiffLineType AUXILIARY = new DiffLineType("Auxiliary");

    private DiffLineType(String name)
    {
        super(name);
    }

    public boolean isInOldFile()
    {
        return this == EQUAL || this == REMOVED;
    }

    public boolean isInNewFile()
    {
        return this == EQUAL || this == ADDED;
    }
}
