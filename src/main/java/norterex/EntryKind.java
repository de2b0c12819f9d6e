/*
 * Tells whether an index entry is a plain file or a submodule.
 */
package norterex;

enum EntryKind
{
    file, submodule
}
