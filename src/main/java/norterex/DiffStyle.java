/*
 * Adds no members to DiffLineNumbers and only gives it this final name.
 */
package norterex;

public final class DiffStyle extends DiffLineNumbers
{
}
