/*
 * Immutable scan flags; Lombok generates the getters, equals and hashCode.
 */
package norterex;

import lombok.Value;

@Value
public class StatusSettings
{
    boolean caseAware;
    boolean evaluateLfsState;
    boolean evaluateLfsStatus;
    boolean evaluateOwnLocksFirst;
    boolean extendedLockStatus;
}
