/*
 * Declares the boolean setting status.useIndexCache, defaulting to true, through an annotation on
 * the extended BooleanProperty type.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescS;

class DefaultProvider
        extends com.syntevo.q.core.prop.@QPropDescS(key = "status.useIndexCache", def = "true", desc = "Trust the index stat data: files whose size and modification time equal the index entry are not hashed.") BooleanProperty {
}
