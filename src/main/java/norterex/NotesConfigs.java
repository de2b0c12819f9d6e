package norterex;

import java.util.Collections;
import java.util.HexFormat;
import java.util.SequencedMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The notes display settings, by full notes ref name, in config order.
 */
public record NotesConfigs(@NotNull SequencedMap<Config, NotesConfig> byRef)
{
    @NotNull
    static NotesConfigs of(@NotNull SequencedMap<Config, NotesConfig> byRef)
    {
        return new NotesConfigs(Collections.unmodifiableSequencedMap(byRef));
    }

    /**
     * Reads a notes ref and expands it like git's core.notesRef: x and notes/x become refs/notes/x.
     */
    @Nullable
    static Config readNotesRef(@NotNull String section, @Nullable String subsection, @NotNull String name,
                               @Nullable Config defaultValue, @NotNull ConfigFile config)
    {
        String ref = config.getString(section, subsection, name);
        if (ref == null) {
            return defaultValue;
        }
        if (!ref.startsWith("refs/notes/")) {
            ref = "refs/" + (ref.startsWith("notes/") ? "" : "notes/") + ref;
        }
        return Config.fromPath(ref);
    }

    /**
     * @return 0xRRGGBB for "#RRGGBB" or "RRGGBB", null for null.
     */
    @Nullable
    static Integer parseColor(@Nullable String color) throws ConfigException
    {
        if (color == null) {
            return null;
        }
        String hex = color.startsWith("#") ? color.substring(1) : color;
        if (hex.length() != 6 || !hex.chars().allMatch(HexFormat::isHexDigit)) {
            throw new ConfigException("Invalid color '" + color + "'");
        }
        return HexFormat.fromHexDigits(hex);
    }
}
