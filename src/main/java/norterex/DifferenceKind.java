/*
 * Four difference kinds, each with a predicate that tests for one constant. DiffLineNumbers treats
 * AUXILIARY as having no line on either side.
 */
package norterex;

/**
 * Kind of a difference between two texts.
 */
public enum DifferenceKind
{
    EQUAL, LEFT_ONLY, RIGHT_ONLY, AUXILIARY;

    public boolean isEqual()
    {
        return this == EQUAL;
    }

    public boolean isLeftOnly()
    {
        return this == LEFT_ONLY;
    }

    public boolean isRightOnly()
    {
        return this == RIGHT_ONLY;
    }

    public boolean isAuxiliary()
    {
        return this == AUXILIARY;
    }
}
