/*
 * Declares the experimental regex setting for the AI marker; its default matches "@ai" preceded by
 * start or whitespace and followed by end, whitespace or '<'.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescS;

class AiRegexProperty
        extends com.syntevo.q.core.prop.@QPropDescS(key = "ai.commitMessageRewording.aiRegex", def = "(?<=^|\\s)@ai(?=$|\\s|<)", experimental = true, needsRestart = false, desc = "A regular expression that identifies parts of commit messages to be replaced with an AI-generated message. Specifically, the matching group of the regex is substituted with the AI-generated content.") StringProperty {
}
