/*
 * Decides whether a work-tree path is ignored by combining per-directory .gitignore files with
 * global rules. A path counts as ignored when any ancestor directory is ignored; otherwise the
 * nearest .gitignore that gives a verdict wins, walking upward, and only then info/exclude and the
 * excludes file are consulted in that order. Parsed .gitignore nodes and directory verdicts stay
 * cached until clear. The sparse-checkout variant has no root, so it applies its single pattern
 * list only.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.ignore.IgnoreNode;

import org.jetbrains.annotations.Nullable;

/**
 * Git ignore rules (.gitignore files and global files), or the patterns of a sparse checkout.
 */
final class IgnoreRules
{
    /**
     * Null for sparse-checkout rules, which skips the per-directory .gitignore lookup.
     */
    @Nullable
    private final Path root;
    private final boolean caseAware;
    /**
     * Consulted in list order after all .gitignore files; the first node with a verdict decides.
     */
    private final List<IgnoreNode> globals;
    /**
     * Parsed .gitignore per directory; a missing file is cached as an empty node so it is not
     * probed again.
     */
    private final Map<Config, IgnoreNode> nodes = new HashMap<>();
    /**
     * Memoized ignored verdicts of directories, filled recursively by isIgnored.
     */
    private final Map<Config, Boolean> directories = new HashMap<>();

    private IgnoreRules(@Nullable Path root, boolean caseAware, List<IgnoreNode> globals)
    {
        super();
        this.root = root;
        this.caseAware = caseAware;
        this.globals = globals;
    }

    static IgnoreRules create(Path root, Path gitDir, @Nullable Path excludesFile, boolean caseAware) throws IOException
    {
        List<IgnoreNode> globals = new ArrayList<>();
        // info/exclude comes first, so its verdict takes precedence over the core excludes file;
        // missing files parse to empty nodes.
        globals.add(parse(gitDir.resolve("info").resolve("exclude"), caseAware));
        if (excludesFile != null) {
            globals.add(parse(excludesFile, caseAware));
        }
        return new IgnoreRules(root, caseAware, globals);
    }

    /**
     * @return the rules of info/sparse-checkout (a match means "included"), or null.
     */
    @Nullable
    static IgnoreRules forSparseCheckout(Path root, Path gitDir, boolean includeIgnored, boolean caseAware) throws IOException
    {
        Path file = gitDir.resolve("info").resolve("sparse-checkout");
        // With includeIgnored set, or no sparse-checkout file, callers get null and apply no
        // sparse rules.
        if (includeIgnored || !Files.exists(file)) {
            return null;
        }
        return new IgnoreRules(null, caseAware, List.of(parse(file, caseAware)));
    }

    boolean isIgnored(Config path, boolean directory) throws IOException
    {
        // Normalizing case once here keeps cache keys and matching consistent with the case-folded
        // rule files.
        Config p = caseAware ? path : path.normalizeCase();
        Config parent = p.getParent();
        // The parent is checked first, recursing up to just below the root; for a/b/c.txt, a is
        // checked, then a/b, and if a is ignored everything beneath it is too without reading
        // further files.
        if (parent != null && !parent.isRoot()) {
            Boolean ignored = directories.get(parent);
            if (ignored == null) {
                ignored = isIgnored(parent, true);
                directories.put(parent, ignored);
            }
            if (ignored) {
                return true;
            }
        }
        // Walking from the immediate parent upward lets a deeper .gitignore override a shallower
        // one; patterns match against the path relative to that directory.
        for (Config dir = parent; root != null && dir != null; dir = dir.getParent()) {
            IgnoreNode node = nodes.get(dir);
            if (node == null) {
                node = parse(Config.resolvePath(root, dir).resolve(".gitignore"), caseAware);
                nodes.put(dir, node);
            }
            Boolean ignored = node.checkIgnored(p.relativeTo(dir).toPathString(), directory);
            // Null means no pattern in that file matched, so the search moves up; a negated match
            // yields false and stops the search.
            if (ignored != null) {
                return ignored;
            }
        }
        for (IgnoreNode node : globals) {
            Boolean ignored = node.checkIgnored(p.toPathString(), directory);
            if (ignored != null) {
                return ignored;
            }
        }
        // No rule anywhere matched, so the path is not ignored.
        return false;
    }

    void clear()
    {
        // Dropping both caches makes edited .gitignore files be reread on the next check.
        nodes.clear();
        directories.clear();
    }

    private static IgnoreNode parse(Path file, boolean caseAware) throws IOException
    {
        IgnoreNode node = new IgnoreNode();
        // The stream is closed after parsing even when parsing fails.
        try (InputStream in = open(file, caseAware)) {
            node.parse(in);
        }
        return node;
    }

    /**
     * @return the content of file (lower-cased unless caseAware), empty if there is no such file.
     */
    static InputStream open(Path file, boolean caseAware) throws IOException
    {
        if (!Files.isRegularFile(file)) {
            // A missing file, or a directory of that name, reads as empty and yields a node with
            // no rules.
            return InputStream.nullInputStream();
        }
        if (caseAware) {
            return Files.newInputStream(file);
        }
        // Case folding needs the whole text, so the file is read into memory and decoded as UTF-8.
        return new ByteArrayInputStream(CaseFold.fold(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
    }
}
