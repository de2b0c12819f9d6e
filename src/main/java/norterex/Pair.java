/*
 * Holds two untyped values with value semantics: two pairs are equal when both of their elements
 * are equal by Objects.equals, nulls included, and equal pairs hash the same.
 */
package norterex;

import java.util.Objects;

/**
 * Two values.
 */
public final class Pair
{
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second)
    {
        super();
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Pair other && Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(first, second);
    }

    @Override
    public String toString()
    {
        // For example, a pair of 1 and null prints as (1, null).
        return "(" + first + ", " + second + ")";
    }
}
