/*
 * Exposes colors and tab width, and pushes its rows into a DiffOutput.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The host's file compare.
 */
public interface DiffViewModel
{
    @NotNull
    DiffColors getColors();

    int getTabWidth();

    void writeTo(@NotNull DiffOutput output);
}
