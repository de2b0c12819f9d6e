/*
 * Tells a directory apart from any other work-tree entry; PathStack picks DIR from the file's
 * attributes.
 */
package norterex;

enum PathKind
{
    FILE, DIR
}
