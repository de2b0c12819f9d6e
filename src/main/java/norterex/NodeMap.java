package norterex;

import java.util.HashMap;

/**
 * The index node of each open directory.
 */
final class NodeMap extends HashMap<Config, TreeNode>
{
}
