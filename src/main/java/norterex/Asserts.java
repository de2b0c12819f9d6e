/*
 * Assertion helpers that throw the unchecked AssertionFailure whether or not JVM assertions are
 * enabled.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Always-on assertions.
 */
public final class Asserts
{
    private Asserts()
    {
    }

    /**
     * Returns its argument, so a check can wrap an expression inline.
     */
    @NotNull
    public static <T> T notNull(@Nullable T value)
    {
        if (value == null) {
            throw new AssertionFailure("Unexpected null value");
        }
        return value;
    }

    /**
     * Same as verify, with a fixed generic message.
     */
    public static void isTrue(boolean condition)
    {
        verify(condition, "Condition failed");
    }

    public static void verify(boolean condition, String message)
    {
        if (!condition) {
            throw new AssertionFailure(message);
        }
    }
}
