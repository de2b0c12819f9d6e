package norterex;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Replaces the AI marker of a commit message, or a whole WIP message, with a generated text.
 */
final class MarkerReplacer
{
    private static MarkerReplacer instance;

    private final List<String> values;
    private final Pattern aiPattern;
    private final Pattern wipPattern;

    private MarkerReplacer(@NotNull List<String> values)
    {
        super();
        this.values = values;
        this.aiPattern = Pattern.compile(values.get(0));
        this.wipPattern = Pattern.compile(values.get(1));
    }

    /**
     * @return the replacer for the current values of the regex and prefix properties.
     */
    @NotNull
    static synchronized MarkerReplacer getInstance()
    {
        List<String> values = List.of(CommitMessageReworder.aiRegexProperty.getValue(), CommitMessageReworder.wipRegexProperty.getValue(),
                                      CommitMessageReworder.wipPrefixProperty.getValue());
        if (instance == null || !instance.values.equals(values)) {
            instance = new MarkerReplacer(values);
        }
        return instance;
    }

    /**
     * @return the replaced message, or null if the message is not marked.
     */
    @Nullable
    String replace(@NotNull String message, @NotNull String replacement)
    {
        Matcher matcher = aiPattern.matcher(message);
        if (matcher.find()) {
            return matcher.replaceAll(Matcher.quoteReplacement(replacement));
        }
        // the whole message must match, else "WIP: <text>" would be marked again
        return wipPattern.matcher(message).matches() ? values.get(2) + replacement : null;
    }
}
