/*
 * Runs git lfs locks in a repository root, parses the JSON list it prints and keeps the locks in a
 * map keyed by the Config built from each lock's path. load is the only way to get an instance;
 * getLock then looks locks up by path. isEnabled reads the preference that gates the feature and
 * is off by default.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import org.jetbrains.annotations.Nullable;

/**
 * The Git-LFS locks of a repository, from git lfs locks (needs git-lfs).
 */
final class LockStore
{
    private final Map<Config, LockDetails> locks;

    private LockStore(Map<Config, LockDetails> locks)
    {
        super();
        this.locks = locks;
    }

    static boolean isEnabled()
    {
        return Prefs.getBoolean("status.lfsLocks", false);
    }

    static LockStore load(Path root) throws IOException
    {
        // Stderr is discarded so only the JSON reaches the input stream and a full error pipe
        // cannot block the child.
        Process process = new ProcessBuilder("git", "lfs", "locks", "--local", "--json").directory(root.toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Stdout is read to the end before waitFor, so the child never stalls writing into a full
        // pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            // A non-zero exit status fails the whole load; no partial store is returned.
            if (process.waitFor() != 0) {
                throw new IOException("git lfs locks failed in " + root);
            }
            Map<Config, LockDetails> locks = new HashMap<>();
            for (Object item : (JSONArray) new JSONParser().parse(output)) {
                JSONObject lock = (JSONObject) item;
                JSONObject owner = (JSONObject) lock.get("owner");
                // A lock without an owner object gets a null owner; a later lock with an equal
                // path replaces an earlier one.
                locks.put(Config.fromPath((String) lock.get("path")),
                          new LockDetails((String) lock.get("id"), owner != null ? (String) owner.get("name") : null));
            }
            return new LockStore(locks);
        }
        catch (InterruptedException | ParseException e) {
            // Interruption and malformed JSON both reach callers as IOException.
            throw new IOException(e);
        }
    }

    @Nullable
    LockDetails getLock(Config path)
    {
        return locks.get(path);
    }
}
