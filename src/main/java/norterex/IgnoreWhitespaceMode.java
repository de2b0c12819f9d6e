package norterex;

/**
 * Constant names are lower case; valueOf lookups must match them exactly.
 */
public enum IgnoreWhitespaceMode
{
    none, leading_and_trailing, all;
}
