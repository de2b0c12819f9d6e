/*
 * Five entry actions; getName returns the constant's declared name, for example "ignored".
 */
package norterex;

public enum EntryAction
{
    tracked, directory, untracked, ignored, skipped;

    public String getName()
    {
        return name();
    }
}
