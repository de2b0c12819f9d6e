/*
 * Work-tree state values, each with a one-character code from getCode(); several codes, such as M
 * and C, match StatusKind.
 */
package norterex;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum WorkingState
{
    unchanged(' '),
    modified('M'),
    contentModified('C'),
    typeChanged('T'),
    untracked('?'),
    ignored('!'),
    inaccessible('X'),
    intentToAdd('I'),
    assumedUnchanged('a'),
    assumedModified('A'),
    skipped('S'),
    removed('D'),
    missing('m');

    private final char code;
}
