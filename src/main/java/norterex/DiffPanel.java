/*
 * A single switch that turns one panel option on or off.
 */
package norterex;

public interface DiffPanel
{
    void setOption(boolean enabled);
}
