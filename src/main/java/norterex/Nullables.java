/*
 * Applies a function to a value only when the value is non-null and passes null through, so
 * map(null, f) is null without calling f.
 */
package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public final class Nullables
{
    private Nullables()
    {
    }

    @Nullable
    public static <T, R> R map(@Nullable T value, Function<? super T, ? extends R> function)
    {
        return value == null ? null : function.apply(value);
    }
}
