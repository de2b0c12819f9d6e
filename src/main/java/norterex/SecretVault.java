/*
 * Pairs a SecretStorage with the key accepted by unlock; get and put pass that key to the
 * storage's synchronized read and write.
 */
package norterex;

import javax.crypto.SecretKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An unlocked SecretStorage.
 */
public final class SecretVault
{
    private final SecretStorage storage;
    private final SecretKey key;

    SecretVault(@NotNull SecretStorage storage, @NotNull SecretKey key)
    {
        super();
        this.storage = storage;
        this.key = key;
    }

    @Nullable
    public String get(@NotNull String name)
    {
        // Null when the name is absent or its value does not decrypt under this key.
        return this.storage.read(this.key, name);
    }

    /**
     * A null value deletes the secret.
     */
    public void put(@NotNull String name, @Nullable String value)
    {
        this.storage.write(this.key, name, value);
    }
}
