/*
 * Holds, in immutable fields, what is known about rewording one commit's message; EMPTY has every
 * field null.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * The rewording state of one commit: running (composer set), done (generatedMessage) or failed (error).
 */
final class PendingCommit
{
    static final PendingCommit EMPTY = new PendingCommit(null, null, null, null, null);

    @Nullable
    final MessageCacheKey cacheKey;
    @Nullable
    final String originalMessage;
    @Nullable
    final String generatedMessage;
    @Nullable
    final IOException error;
    @Nullable
    final MessageComposer composer;

    /**
     * Stores any combination of values as given; which state an instance stands for is up to the
     * caller.
     */
    PendingCommit(@Nullable MessageCacheKey cacheKey, @Nullable String originalMessage, @Nullable String generatedMessage,
                  @Nullable IOException error, @Nullable MessageComposer composer)
    {
        super();
        this.cacheKey = cacheKey;
        this.originalMessage = originalMessage;
        this.generatedMessage = generatedMessage;
        this.error = error;
        this.composer = composer;
    }
}
