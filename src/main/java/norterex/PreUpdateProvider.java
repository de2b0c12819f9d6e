/*
 * Declares a boolean property, true by default, that turns on evaluating Git-LFS states and
 * submodule contents while scanning.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescS;

class PreUpdateProvider
        extends com.syntevo.q.core.prop.@QPropDescS(key = "status.checkLfsAndSubmodules", def = "true", desc = "Evaluate Git-LFS states and the content of submodules while scanning.") BooleanProperty {
}
