/*
 * Holds one annotation entry's settings, set once through the constructor and never changed
 * afterwards. Several getters expose fields under other names: getId returns name, getName returns
 * title, getScope returns diffMode, getDiffSizeLimit returns maxLength and getDiffOptions returns
 * contextLines. Fields without a getter, such as llm, prompt, autoStart and debug, are
 * package-private and so reachable only from code in this package.
 */
package norterex;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One [norterex-ai-commit-annotation "name"] entry.
 */
public final class AnnotationConfig
{
    /**
     * Subsection name that identifies the entry; getId returns it, not getName.
     */
    final String name;
    /**
     * Display name; this is what getName returns.
     */
    final String title;
    final LlmConfig llm;
    final AnnotationMode mode;
    final DiffMode diffMode;
    /**
     * Size limit for the diff, exposed as getDiffSizeLimit.
     */
    final int maxLength;
    final String notesTitle;
    @Nullable
    final Integer contextLines;
    @Nullable
    final Config notesRef;
    @Nullable
    final Integer notesColor;
    @Nullable
    final Pattern notesGraphMessageRegex;
    final String prompt;
    @Nullable
    final Pattern matchCommitMessageRegex;
    @Nullable
    final Pattern resolveNoteRegex;
    /**
     * Exposed by no getter here, so it is read directly from the field.
     */
    final boolean autoStart;
    final int timeoutMs;
    final boolean debug;

    AnnotationConfig(String name, String title, LlmConfig llm, AnnotationMode mode, DiffMode diffMode, int maxLength,
                     String notesTitle, @Nullable Integer contextLines, @Nullable Config notesRef, @Nullable Integer notesColor,
                     @Nullable Pattern notesGraphMessageRegex, String prompt, @Nullable Pattern matchCommitMessageRegex,
                     @Nullable Pattern resolveNoteRegex, boolean autoStart, int timeoutMs, boolean debug)
    {
        super();
        this.name = name;
        this.title = title;
        this.llm = llm;
        this.mode = mode;
        this.diffMode = diffMode;
        this.maxLength = maxLength;
        this.notesTitle = notesTitle;
        this.contextLines = contextLines;
        this.notesRef = notesRef;
        this.notesColor = notesColor;
        this.notesGraphMessageRegex = notesGraphMessageRegex;
        this.prompt = prompt;
        this.matchCommitMessageRegex = matchCommitMessageRegex;
        this.resolveNoteRegex = resolveNoteRegex;
        this.autoStart = autoStart;
        this.timeoutMs = timeoutMs;
        this.debug = debug;
    }

    /**
     * @return the subsection name, which identifies the annotation.
     */
    @NotNull
    public String getId()
    {
        return name;
    }

    /**
     * @return the display name.
     */
    @NotNull
    public String getName()
    {
        return title;
    }

    @NotNull
    public AnnotationMode getMode()
    {
        return mode;
    }

    @NotNull
    public DiffMode getScope()
    {
        return diffMode;
    }

    public boolean isBackground()
    {
        // True only for BACKGROUND; every other mode, including a null mode, gives false.
        return mode == AnnotationMode.BACKGROUND;
    }

    @Nullable
    public Config getNotesRef()
    {
        return notesRef;
    }

    @NotNull
    public String getNoteTitle()
    {
        return notesTitle;
    }

    @Nullable
    public Pattern getMatchCommitMessageRegex()
    {
        return matchCommitMessageRegex;
    }

    @Nullable
    public Pattern getResolveNoteRegex()
    {
        return resolveNoteRegex;
    }

    public int getTimeoutMs()
    {
        return timeoutMs;
    }

    public int getDiffSizeLimit()
    {
        return maxLength;
    }

    /**
     * @return the diff's context line count, null for the default.
     */
    @Nullable
    public Integer getDiffOptions()
    {
        return contextLines;
    }
}
