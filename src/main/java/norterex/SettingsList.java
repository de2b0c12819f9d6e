/*
 * A view of a JSON array inside a settings file; each call goes through that file's read or write
 * lock, and object elements are exposed as SettingsNode wrappers.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A JSON array of objects inside a settings file.
 */
public final class SettingsList
{
    private final JSONArray array;
    private final SettingsFile file;

    SettingsList(@NotNull JSONArray array, @NotNull SettingsFile file)
    {
        super();
        this.array = array;
        this.file = file;
    }

    /**
     * @return a new list, so callers may remove elements while iterating it.
     */
    @NotNull
    public List<SettingsNode> getElements()
    {
        return this.file.read(() -> {
            List<SettingsNode> elements = new ArrayList<>();
            // Non-object entries are skipped, and each call wraps the objects in new SettingsNode
            // instances.
            for (Object o : this.array) {
                if (o instanceof JSONObject json) {
                    elements.add(new SettingsNode(json, this.file));
                }
            }
            return elements;
        });
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public SettingsNode add()
    {
        return this.file.write(() -> {
            JSONObject json = new JSONObject();
            this.array.add(json);
            // Marked changed so the outermost write saves the new empty object.
            this.file.markChanged();
            return new SettingsNode(json, this.file);
        });
    }

    public void remove(@NotNull SettingsNode element)
    {
        this.file.write(() -> {
            // Removal is by identity with the node's JSON object, so an element with equal
            // contents stays; nothing is saved when no element matched.
            if (this.array.removeIf(o -> o == element.json)) {
                this.file.markChanged();
            }
            return null;
        });
    }
}
