/*
 * Helpers that store string lists and paths in a SettingsNode, reading its JSON directly under the
 * file's read lock or going through getString and putString.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;

final class SettingsUtil
{
    private SettingsUtil()
    {
    }

    @NotNull
    static List<String> getStringList(@NotNull String key, @NotNull List<String> defaultValue, @NotNull SettingsNode node)
    {
        return node.file.read(() -> {
            if (!(node.json.get(key) instanceof JSONArray array)) {
                // Returns the caller's default list itself when the key holds no array.
                return defaultValue;
            }
            List<String> list = new ArrayList<>();
            for (Object o : array) {
                // Elements are converted with String.valueOf, so a number 3 gives "3" and a JSON
                // null gives "null".
                list.add(String.valueOf(o));
            }
            return list;
        });
    }

    @Nullable
    static Path getPath(@NotNull String key, @NotNull SettingsNode node)
    {
        String value = node.getString(key, null);
        return value != null ? Path.of(value) : null;
    }

    static void setPath(@NotNull String key, @Nullable Path value, @NotNull SettingsNode node)
    {
        node.putString(key, value != null ? value.toString() : null);
    }
}
