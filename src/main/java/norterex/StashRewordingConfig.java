/*
 * Holds one stash-rewording section's settings: an LlmConfig, a maximum length and a debug flag,
 * plus a context-line count and a prompt, either of which may be null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The [norterex-ai-stash-rewording] section.
 */
public final class StashRewordingConfig
{
    final LlmConfig llm;
    final int maxLength;
    @Nullable
    final Integer contextLines;
    final boolean debug;
    @Nullable
    final String prompt;

    StashRewordingConfig(LlmConfig llm, int maxLength, @Nullable Integer contextLines, boolean debug, @Nullable String prompt)
    {
        super();
        this.llm = llm;
        this.maxLength = maxLength;
        this.contextLines = contextLines;
        this.debug = debug;
        this.prompt = prompt;
    }
}
