/*
 * Holds the eight flags ScanSource.compare sets for a differing file, taken by the Lombok
 * constructor in field order; reducesSize, replacesInRepo, usesVersionFile and allSymbolicLinks
 * return smaller, modeChanged, lfsPointer and typeChanged respectively.
 */
package norterex;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How a work-tree file differs from its index entry.
 */
@AllArgsConstructor
final class ScanRule
{
    @Getter
    private final boolean inaccessible;
    @Getter
    private final boolean contentModified;
    private final boolean smaller;
    private final boolean modeChanged;
    private final boolean lfsPointer;
    private final boolean typeChanged;
    final boolean equalsOurs;
    final boolean equalsTheirs;

    boolean reducesSize()
    {
        return smaller;
    }

    boolean replacesInRepo()
    {
        return modeChanged;
    }

    boolean usesVersionFile()
    {
        return lfsPointer;
    }

    boolean allSymbolicLinks()
    {
        return typeChanged;
    }
}
