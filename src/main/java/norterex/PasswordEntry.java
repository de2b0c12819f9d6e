/*
 * Pairs a server id and user name, written into a SettingsNode, with a password that is kept in
 * memory and in a SecretVault under a key built from the id, a product name and "password". New
 * servers get an entry from create, and saved ones from fromStore, which also binds the node so
 * later user-name changes are written through. The password is loaded lazily and saved to the
 * vault only while rememberPassword holds. The user name, password and passphrase are read and
 * changed under the entry's monitor.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A server's user name, stored in the settings, and its password, stored in the vault.
 */
public final class PasswordEntry extends SecretEntry
{
    private final String id;
    @Nullable
    private String userName;
    @Nullable
    private String password;
    private boolean rememberPassword = true;
    @Nullable
    private String passphrase;

    private PasswordEntry(@NotNull String id, @Nullable String userName, @NotNull SecretStorage storage)
    {
        super(storage);
        this.id = id;
        this.userName = userName;
    }

    @NotNull
    public static PasswordEntry create(@NotNull String id, @NotNull SecretStorage storage)
    {
        return new PasswordEntry(id, null, storage);
    }

    @Nullable
    public static PasswordEntry fromStore(@NotNull SettingsNode e, @NotNull SecretStorage storage)
    {
        // A node without an id yields no entry, rather than an entry with a null id.
        String id = e.getString("id", null);
        if (id == null) {
            return null;
        }
        PasswordEntry entry = new PasswordEntry(id, e.getString("userName", null), storage);
        entry.element = e;
        return entry;
    }

    @Override
    protected void saveTo(@NotNull SettingsNode e)
    {
        e.putString("id", this.id);
        e.putString("userName", this.userName);
    }

    @NotNull
    public String getId()
    {
        return this.id;
    }

    @Nullable
    public synchronized String getUserName()
    {
        return this.userName;
    }

    public synchronized void setUserName(@Nullable String userName)
    {
        this.userName = userName;
        // An unbound entry, such as a new one from create, keeps the name only in memory until
        // setElement saves it.
        if (this.element != null) {
            this.element.putString("userName", userName);
        }
    }

    @Nullable
    synchronized String loadPassword(@NotNull String product, @NotNull SecretVault holder)
    {
        // The vault is read only while nothing is cached; a null result is not kept, so the next
        // call asks the vault again.
        if (this.password == null) {
            this.password = holder.get(passwordKey(product));
        }
        return this.password;
    }

    public synchronized void setPassword(@Nullable String password, boolean rememberPassword)
    {
        this.password = password;
        this.rememberPassword = rememberPassword;
    }

    @Nullable
    synchronized String savePassword(@NotNull String product, @NotNull SecretVault holder)
    {
        // With rememberPassword false the vault is left as it is, but the in-memory password is
        // still returned.
        if (this.rememberPassword) {
            holder.put(passwordKey(product), this.password);
        }
        return this.password;
    }

    /**
     * @return the pending value set by the host; while it is set, the stored password is not used.
     */
    @Nullable
    public synchronized String getPassphrase()
    {
        return this.passphrase;
    }

    public synchronized void setPassphrase(@Nullable String passphrase)
    {
        this.passphrase = passphrase;
    }

    private String passwordKey(String product)
    {
        return CredentialRepository.buildSecretKey(this.id, product, "password");
    }

    void changePassphrase(@NotNull String server, @NotNull String product, @NotNull SecretMigrator migrator)
    {
        Integer oldId = getInteger("passphrase");
        // Migrates only when the node records an old numbered secret and toId maps this entry's id
        // and the given server to the same value.
        if (oldId != null && AuthenticationProvider.toId(this.id).equals(AuthenticationProvider.toId(server))) {
            migrator.migrate(oldId, passwordKey(product));
        }
    }
}
