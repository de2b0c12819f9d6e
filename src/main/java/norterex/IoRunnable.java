/*
 * A task that may throw IOException, usable as a lambda.
 */
package norterex;

import java.io.IOException;

@FunctionalInterface
interface IoRunnable
{
    void run() throws IOException;
}
