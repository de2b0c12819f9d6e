package norterex;

import java.util.function.Supplier;

/**
 * Logs the scan steps of the paths that end with the pref status.tracePath.
 */
final class Trace
{
    private static int count;

    private Trace()
    {
    }

    static void reset()
    {
        count = 0;
    }

    static void log(Config path, Supplier<String> message)
    {
        String tracePath = Prefs.getString("status.tracePath", null);
        if (tracePath != null && CaseFold.fold(path.toPathString()).endsWith(tracePath)) {
            StatusScanner.statusLog.info("trace#" + (++count) + " " + path + ": " + message.get());
        }
    }
}
