/*
 * Immutable scan flags; Lombok generates getters such as isFileMode, read by ScanSource.compare.
 */
package norterex;

import lombok.Value;

@Value
public class ScanOptions
{
    boolean autoCrLfInput;
    boolean fileMode;
}
