/*
 * Builds a cache key by joining commit id, identity, model and prompt with newlines, hashing the
 * text with SHA-256 and keeping the hex form of the digest. toString returns that hex text, so the
 * key can stand where a string is needed.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifies a generated message: the SHA-256 of commit, identity, model and prompt.
 */
record MessageCacheKey(@NotNull String hash)
{
    @NotNull
    static MessageCacheKey of(@NotNull CommitId commit, @NotNull String identity, @NotNull String model, @Nullable String prompt)
    {
        // A null prompt is hashed as an empty one, so both yield the same key.
        String text = commit.toHexString() + '\n' + identity + '\n' + model + '\n' + (prompt != null ? prompt : "");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return new MessageCacheKey(TextUtil.toHex(digest, false));
        }
        catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is treated as impossible.
            throw new AssertionFailure(e);
        }
    }

    @Override
    public String toString()
    {
        return hash;
    }
}
