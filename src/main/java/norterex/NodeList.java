package norterex;

import java.util.ArrayList;

/**
 * The index nodes matching one name.
 */
final class NodeList extends ArrayList<TreeNode>
{
}
