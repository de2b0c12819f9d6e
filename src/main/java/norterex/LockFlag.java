/*
 * States a submodule entry can carry, tested through LockInfo.hasFlag.
 */
package norterex;

enum LockFlag
{
    absent, uninitialized
}
