/*
 * A single boolean setting that can be read and written.
 */
package norterex;

public interface CompareSettings
{
    boolean getValue();

    void setValue(boolean value);
}
