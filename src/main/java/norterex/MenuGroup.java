package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A menu of the host that the AI features add items to.
 */
public interface MenuGroup
{
    void add(@NotNull MenuAction action);
}
