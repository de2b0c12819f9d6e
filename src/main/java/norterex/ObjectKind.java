/*
 * Lists the kinds of change an object can have, each with its one-character status code, which
 * Lombok exposes through getCode.
 */
package norterex;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum ObjectKind
{
    unchanged(' '),
    added('A'),
    removed('D'),
    modified('M'),
    typeChanged('T'),
    conflicted('U');

    private final char code;
}
