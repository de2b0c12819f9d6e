package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

/**
 * The root node of a settings file; runs actions under the file's lock.
 */
public final class LockedSettingsNode extends SettingsNode
{
    LockedSettingsNode(@NotNull JSONObject json, @NotNull SettingsFile file)
    {
        super(json, file);
    }

    public <T> T read(@NotNull Supplier<T> action)
    {
        return this.file.read(action);
    }

    public <T> T write(@NotNull Supplier<T> action)
    {
        return this.file.write(action);
    }
}
