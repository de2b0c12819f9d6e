/*
 * Reads and writes keys of one JSON object through its SettingsFile's locks, marking the file
 * changed only when the stored data actually differ.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A JSON object inside a settings file.
 */
public class SettingsNode
{
    final JSONObject json;
    final SettingsFile file;

    SettingsNode(@NotNull JSONObject json, @NotNull SettingsFile file)
    {
        super();
        this.json = json;
        this.file = file;
    }

    @Nullable
    public String getString(@NotNull String key, @Nullable String defaultValue)
    {
        // A missing key and a non-string value both yield defaultValue.
        return this.file.read(() -> this.json.get(key) instanceof String s ? s : defaultValue);
    }

    @Nullable
    public Integer getInteger(@NotNull String key)
    {
        // Any JSON number is truncated to int, e.g. 2.7 gives 2; other values give null.
        return this.file.read(() -> this.json.get(key) instanceof Number n ? n.intValue() : null);
    }

    @SuppressWarnings("unchecked")
    public void putString(@NotNull String key, @Nullable String value)
    {
        this.file.write(() -> {
            // A null value removes the key; writing the value already stored returns it as old and
            // marks nothing, so no save follows.
            Object old = value != null ? this.json.put(key, value) : this.json.remove(key);
            if (!Objects.equals(old, value)) {
                this.file.markChanged();
            }
            return null;
        });
    }

    public void remove(@NotNull String key)
    {
        putString(key, null);
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public SettingsList getList(@NotNull String key)
    {
        return this.file.write(() -> {
            // A missing or non-array value is replaced by an empty array, discarding whatever was
            // stored under the key.
            if (!(this.json.get(key) instanceof JSONArray)) {
                this.json.put(key, new JSONArray());
                this.file.markChanged();
            }
            return new SettingsList((JSONArray)this.json.get(key), this.file);
        });
    }
}
