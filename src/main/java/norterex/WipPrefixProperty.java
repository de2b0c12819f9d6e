/*
 * Declares the experimental string setting for the WIP prefix, default "WIP: ", changeable without
 * restart.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescS;

class WipPrefixProperty
        extends com.syntevo.q.core.prop.@QPropDescS(key = "ai.commitMessageRewording.wipPrefix", def = "WIP: ", experimental = true, needsRestart = false, desc = "The WIP-prefix, to be used in combination with 'wipRegex'") StringProperty {
}
