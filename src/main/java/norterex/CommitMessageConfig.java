/*
 * Settings of one commit-message entry, set once in the constructor. getDiffLimit returns
 * maxLength, getKind returns mode, and getModel asks the LLM configuration.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One [norterex-ai-commit-message "name"] entry, or the fallback for one LLM.
 */
public final class CommitMessageConfig
{
    final String name;
    final LlmConfig llm;
    final CommitMessageMode mode;
    final int maxLength;
    @Nullable
    final Integer contextLines;
    final boolean debug;
    /**
     * Null when the entry sets no prompt; getPrompt returns it unchanged.
     */
    @Nullable
    final String prompt;

    CommitMessageConfig(String name, LlmConfig llm, CommitMessageMode mode, int maxLength, @Nullable Integer contextLines,
                        boolean debug, @Nullable String prompt)
    {
        super();
        this.name = name;
        this.llm = llm;
        this.mode = mode;
        this.maxLength = maxLength;
        this.contextLines = contextLines;
        this.debug = debug;
        this.prompt = prompt;
    }

    public int getDiffLimit()
    {
        return maxLength;
    }

    @NotNull
    public String getModel()
    {
        // Not stored here; it is read from the LLM configuration on every call.
        return llm.getModel();
    }

    @Nullable
    public String getPrompt()
    {
        return prompt;
    }

    @NotNull
    public CommitMessageMode getKind()
    {
        return mode;
    }
}
