/*
 * Guards one JSON settings file with a read-write lock: read runs an action under the read lock,
 * write under the write lock while counting nested writes. Changing code calls markChanged, and
 * the outermost write then saves the whole tree once and afterwards tells the listener this file's
 * group ids. load and save also serve SecretStorage directly.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A JSON settings file; every change is saved at the end of the outermost write.
 */
public class SettingsFile
{
    protected final SettingsNode root;
    private final Path file;
    private final SettingsListener listener;
    private final ReadWriteLock lock;
    private final Set<String> groupIds;
    private int depth;
    private boolean changed;

    protected SettingsFile(@NotNull Path file, @NotNull SettingsListener listener, @Nullable ReadWriteLock lock, @NotNull Set<String> groupIds)
    {
        super();
        this.file = file;
        this.listener = listener;
        // A lock passed in may be shared; otherwise the file gets its own ReentrantReadWriteLock.
        this.lock = lock != null ? lock : new ReentrantReadWriteLock();
        this.groupIds = groupIds;
        this.root = new LockedSettingsNode(load(file), this);
    }

    @NotNull
    static JSONObject load(@NotNull Path file)
    {
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return (JSONObject)new JSONParser().parse(reader);
        } catch (NoSuchFileException e) {
            // A missing file reads as an empty object; a parse error becomes UncheckedIOException
            // naming the file.
            return new JSONObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ParseException e) {
            throw new UncheckedIOException(new IOException("Invalid settings file " + file, e));
        }
    }

    static void save(@NotNull Path file, @NotNull JSONObject json)
    {
        try {
            Files.writeString(file, json.toJSONString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    <T> T read(@NotNull Supplier<T> action)
    {
        // With a ReentrantReadWriteLock the read lock cannot be upgraded, so a read action must
        // not call write.
        this.lock.readLock().lock();
        try {
            return action.get();
        } finally {
            this.lock.readLock().unlock();
        }
    }

    <T> T write(@NotNull Supplier<T> action)
    {
        T result;
        boolean saved = false;
        this.lock.writeLock().lock();
        try {
            // A write nested in another write runs at depth 2 and leaves saving to the outer one.
            this.depth++;
            try {
                result = action.get();
            } finally {
                this.depth--;
            }
            // If the action throws, this check is skipped and changed stays set, so the next
            // outermost write saves those edits.
            if (this.depth == 0 && this.changed) {
                this.changed = false;
                save(this.file, this.root.json);
                saved = true;
            }
        } finally {
            this.lock.writeLock().unlock();
        }
        // The listener is called only after the write lock is released.
        if (saved) {
            this.listener.settingsChanged(this.groupIds);
        }
        return result;
    }

    void markChanged()
    {
        this.changed = true;
    }
}
