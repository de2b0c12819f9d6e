package norterex;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How the log shows the notes under one notes ref.
 */
public record NotesConfig(@NotNull String title, @NotNull Config notesRef, @Nullable Integer color, @Nullable Pattern graphMessageRegex)
{
}
