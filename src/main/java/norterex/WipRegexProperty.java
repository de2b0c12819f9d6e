/*
 * Declares the experimental regex setting for WIP commit messages, default "wip|WIP";
 * createMenuItem compares against this default to choose its title.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescS;

class WipRegexProperty
        extends com.syntevo.q.core.prop.@QPropDescS(key = "ai.commitMessageRewording.wipRegex", def = "wip|WIP", experimental = true, needsRestart = false, desc = "A regular expression that identifies commit messages to be replaced with an AI-generated message. Specifically, the matching group of the regex is substituted with the AI-generated content and the message will be prefixed by the 'wipPrefix'.") StringProperty {
}
