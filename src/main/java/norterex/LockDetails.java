/*
 * Immutable lock value (Lombok adds getters, equals, hashCode); owner may be null.
 */
package norterex;

import lombok.Value;

import org.jetbrains.annotations.Nullable;

/**
 * A Git-LFS lock.
 */
@Value
public class LockDetails
{
    String id;
    @Nullable String owner;
}
