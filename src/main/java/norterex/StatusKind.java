/*
 * Status values, each with a one-character code exposed through the Lombok-generated getCode().
 */
package norterex;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum StatusKind
{
    unchanged(' '),
    modified('M'),
    contentModified('C'),
    untracked('?'),
    skipped('S'),
    assumedUnchanged('a'),
    assumedModified('A');

    private final char code;
}
