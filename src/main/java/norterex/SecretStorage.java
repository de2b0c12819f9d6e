/*
 * Keeps encrypted secrets in one JSON file and returns a SecretVault once a master password is
 * accepted. unlock derives an AES key from the password and a stored salt, checking it by
 * decrypting a stored check value; the first unlock creates both instead. The vault then calls
 * read and write with that key; write and migrate rewrite the whole file, and unlock, read, write
 * and migrate are synchronized on this object.
 */
package norterex;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * The secret vault: a JSON file of secrets, each encrypted with AES-256/GCM under a key derived from the master password.
 */
public final class SecretStorage implements SecretMigrator
{
    private static final String CHECK = "check";
    private final Path file;
    private final JSONObject data;
    private final JSONObject secrets;
    @Nullable
    private SecretVault vault;

    @SuppressWarnings("unchecked")
    public SecretStorage(@NotNull Path file)
    {
        super();
        this.file = file;
        this.data = SettingsFile.load(file);
        // A missing or non-object secrets value is replaced by an empty object; it is nested in
        // data, so saving data saves it too.
        if (!(this.data.get("secrets") instanceof JSONObject)) {
            this.data.put("secrets", new JSONObject());
        }
        this.secrets = (JSONObject)this.data.get("secrets");
    }

    /**
     * @return the vault, or null if the prompt was cancelled or the password is wrong.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public synchronized SecretVault unlock(@NotNull KeyPrompt prompt)
    {
        // Only success is cached; after a cancel or wrong password the next call prompts again.
        if (this.vault != null) {
            return this.vault;
        }
        boolean create = this.data.get(CHECK) == null;
        String password = prompt.askMasterPassword(create);
        if (password == null) {
            return null;
        }
        byte[] salt = create ? random(16) : Base64.getDecoder().decode((String)this.data.get("salt"));
        SecretKey key = deriveKey(password, salt);
        // Salt and encrypted check string are saved before the vault is returned, so later unlocks
        // derive from the same salt.
        if (create) {
            this.data.put("salt", Base64.getEncoder().encodeToString(salt));
            this.data.put(CHECK, encrypt(key, CHECK));
            save();
        } else if (decrypt(key, (String)this.data.get(CHECK)) == null) {
            return null;
        }
        this.vault = new SecretVault(this, key);
        return this.vault;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void migrate(int oldId, @NotNull String key)
    {
        // A numbered id is stored under its decimal string, e.g. 42 under "42"; nothing is saved
        // when that name is absent.
        Object value = this.secrets.remove(String.valueOf(oldId));
        if (value != null) {
            this.secrets.put(key, value);
            save();
        }
    }

    @Nullable
    synchronized String read(@NotNull SecretKey key, @NotNull String name)
    {
        Object value = this.secrets.get(name);
        return value instanceof String s ? decrypt(key, s) : null;
    }

    @SuppressWarnings("unchecked")
    synchronized void write(@NotNull SecretKey key, @NotNull String name, @Nullable String value)
    {
        if (value != null) {
            this.secrets.put(name, encrypt(key, value));
        } else {
            this.secrets.remove(name);
        }
        save();
    }

    private void save()
    {
        SettingsFile.save(this.file, this.data);
    }

    private static byte[] random(int length)
    {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static SecretKey deriveKey(String password, byte[] salt)
    {
        try {
            // 100,000 PBKDF2-HMAC-SHA256 iterations yield 256 bits, used as an AES-256 key.
            byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 100_000, 256)).getEncoded();
            return new SecretKeySpec(bytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encrypt(SecretKey key, String value)
    {
        try {
            // A fresh 12-byte IV per call, so the same text encrypts to different strings.
            byte[] iv = random(12);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Stored form is Base64 of IV, ciphertext and 16-byte tag: a 5-byte value gives 12 + 5
            // + 16 = 33 bytes, 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return null if the key does not fit (wrong master password).
     */
    @Nullable
    private static String decrypt(SecretKey key, String value)
    {
        try {
            byte[] bytes = Base64.getDecoder().decode(value);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV written by encrypt; the rest is ciphertext with its
            // tag.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, 12));
            return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
        } catch (AEADBadTagException e) {
            return null;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
