package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stored entry whose secret lives in the SecretStorage.
 */
public abstract class SecretEntry
{
    protected final SecretStorage storage;
    @Nullable
    protected volatile SettingsNode element;

    protected SecretEntry(@NotNull SecretStorage storage)
    {
        super();
        this.storage = storage;
    }

    @Nullable
    public SettingsNode getElement()
    {
        return this.element;
    }

    /**
     * Not synchronized: callers hold the settings write lock, and entries take their monitor before it.
     */
    public void setElement(@NotNull SettingsNode e)
    {
        this.element = e;
        saveTo(e);
    }

    protected abstract void saveTo(@NotNull SettingsNode e);

    @Nullable
    protected Integer getInteger(@NotNull String key)
    {
        SettingsNode e = this.element;
        return e != null ? e.getInteger(key) : null;
    }
}
