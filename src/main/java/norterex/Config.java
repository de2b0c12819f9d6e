/*
 * An immutable '/'-separated relative path in which the empty string is the root. The factory
 * methods strip outer slashes or require a single segment. The instance methods split, join and
 * compare paths by whole segments. Equality and hashing use the exact string, so paths that differ
 * only in case are distinct unless both have gone through normalizeCase. The static helpers
 * resolve a path against a file-system base and return the base itself for the root.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A '/'-separated relative path: a work-tree path or a full ref name.
 */
public final class Config
{
    /**
     * The single root instance; fromPath, getParent and relativeTo return it when their result is
     * empty.
     */
    private static final Config ROOT = new Config("");

    private final String path;

    private Config(@NotNull String path)
    {
        super();
        this.path = path;
    }

    @NotNull
    public static Config ofName(@NotNull String name)
    {
        // A name must be exactly one non-empty segment, so "" or "a/b" fail the assertion.
        Asserts.isTrue(!name.isEmpty() && name.indexOf('/') < 0);
        return new Config(name);
    }

    @NotNull
    public static Config fromPath(@NotNull String path)
    {
        int start = 0;
        int end = path.length();
        // Example: "//a/b/" gives start 2 and end 5, so the result is "a/b"; "///" makes start
        // meet end and gives ROOT. Slashes inside the path, as in "a//b", are kept.
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return start == end ? ROOT : new Config(path.substring(start, end));
    }

    @NotNull
    public static Path resolvePath(@NotNull Path base, @NotNull Config config)
    {
        return config.isRoot() ? base : base.resolve(config.path);
    }

    @NotNull
    public static Path join(@NotNull Path base, @NotNull Config config)
    {
        return resolvePath(base, config);
    }

    @Nullable
    public Config getParent()
    {
        if (isRoot()) {
            return null;
        }
        int index = path.lastIndexOf('/');
        // Example: "a/b/c" gives "a/b"; "a" has no slash and gives ROOT; the root itself has no
        // parent and gives null.
        return index < 0 ? ROOT : new Config(path.substring(0, index));
    }

    public boolean isRoot()
    {
        return path.isEmpty();
    }

    @NotNull
    public String getName()
    {
        // For "a/b" the result is "b"; without a slash, lastIndexOf gives -1, so substring(0)
        // returns the whole path; the root gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @NotNull
    public String toPathString()
    {
        return path;
    }

    @NotNull
    public Config resolve(@NotNull Config child)
    {
        if (isRoot()) {
            return child;
        }
        // If either side is the root, the other side is returned unchanged, so no leading,
        // trailing or double slash can appear.
        return child.isRoot() ? this : new Config(path + "/" + child.path);
    }

    @NotNull
    public Config relativeTo(@NotNull Config base)
    {
        Asserts.isTrue(startsWith(base));
        if (base.isRoot()) {
            return this;
        }
        // The +1 skips the separator, so "a/b/c" relative to "a" gives "b/c". Equal paths give
        // ROOT.
        return path.length() == base.path.length() ? ROOT : new Config(path.substring(base.path.length() + 1));
    }

    @NotNull
    public Config normalizeCase()
    {
        return new Config(CaseFold.fold(path));
    }

    public boolean startsWith(@NotNull Config prefix)
    {
        // Appending "/" makes the test segment-wise: "a/b" starts with "a", but "ab" does not.
        return prefix.isRoot() || path.equals(prefix.path) || path.startsWith(prefix.path + "/");
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Config other && path.equals(other.path);
    }

    @Override
    public int hashCode()
    {
        return path.hashCode();
    }

    @Override
    public String toString()
    {
        return path;
    }
}
