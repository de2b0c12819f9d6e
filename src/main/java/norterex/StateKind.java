/*
 * Four path-state kinds, declared in this fixed order.
 */
package norterex;

public enum StateKind
{
    tracked, lockable, expected, unexpanded
}
