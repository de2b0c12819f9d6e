package norterex;

import lombok.Value;

/**
 * The status of one directory.
 */
@Value
public class EntryStatus
{
    Config path;
    EntryAction action;
}
