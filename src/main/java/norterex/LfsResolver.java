/*
 * Resolves the Git attributes that decide whether a path is stored with Git LFS and whether it is
 * lockable. Global attributes apply first, then each .gitattributes from the outermost directory
 * down to the file's own, so deeper files and later rules override earlier ones. Parsed
 * .gitattributes nodes are cached per directory until clear. The filter counts as active when an
 * lfs clean or process filter is configured.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.attributes.Attribute;
import org.eclipse.jgit.attributes.AttributesNode;
import org.eclipse.jgit.attributes.AttributesRule;

import org.jetbrains.annotations.Nullable;

/**
 * Evaluates the .gitattributes files for Git-LFS (filter=lfs, lockable).
 */
final class LfsResolver
{
    private final Path root;
    private final boolean caseAware;
    private final boolean extendedLockStatus;
    private final boolean active;
    private final AttributesNode global;
    private final Map<Config, AttributesNode> nodes = new HashMap<>();

    private LfsResolver(Path root, boolean caseAware, boolean extendedLockStatus, boolean active, AttributesNode global)
    {
        super();
        this.root = root;
        this.caseAware = caseAware;
        this.extendedLockStatus = extendedLockStatus;
        this.active = active;
        this.global = global;
    }

    static LfsResolver create(Path root, boolean caseAware, boolean extendedLockStatus, ConfigFile settings, RepoProperties properties)
            throws IOException
    {
        // active reflects configuration alone; getState does not consult it.
        boolean active = settings.getString("filter", "lfs", "clean") != null || settings.getString("filter", "lfs", "process") != null;
        // Uses core.attributesfile or an existing XDG git/attributes file; without either, an
        // empty node means no global rules.
        Path file = IgnoreFiles.findFile("attributesfile", "attributes", root, settings, properties);
        return new LfsResolver(root, caseAware, extendedLockStatus, active, file != null ? parse(file, caseAware) : new AttributesNode());
    }

    boolean isActive()
    {
        return active;
    }

    @Nullable
    StateKind getState(Config path) throws IOException
    {
        // Matching uses the case-normalized path, consistent with the case-folded attribute files.
        Config p = caseAware ? path : path.normalizeCase();
        Map<String, Attribute> attributes = new HashMap<>();
        apply(global, p.toPathString(), attributes);
        List<Config> dirs = new ArrayList<>();
        // Ancestors are collected outermost first so outer .gitattributes files are applied before
        // inner ones.
        for (Config dir = p.getParent(); dir != null; dir = dir.getParent()) {
            dirs.addFirst(dir);
        }
        for (Config dir : dirs) {
            AttributesNode node = nodes.get(dir);
            if (node == null) {
                node = parse(Config.resolvePath(root, dir).resolve(".gitattributes"), caseAware);
                nodes.put(dir, node);
            }
            // Later puts replace earlier ones by attribute name, so the innermost matching rule
            // wins.
            apply(node, p.relativeTo(dir).toPathString(), attributes);
        }
        Attribute filter = attributes.get("filter");
        // Only filter=lfs marks an LFS path; any other value or no filter gives null.
        if (filter == null || !"lfs".equals(filter.getValue())) {
            return null;
        }
        Attribute lockable = attributes.get("lockable");
        // lockable is reported only with extended lock status enabled and the attribute set; every
        // other LFS path is tracked.
        return extendedLockStatus && lockable != null && lockable.getState() == Attribute.State.SET ? StateKind.lockable : StateKind.tracked;
    }

    void clear()
    {
        nodes.clear();
    }

    private static void apply(AttributesNode node, String path, Map<String, Attribute> attributes)
    {
        for (AttributesRule rule : node.getRules()) {
            // Rules are matched as for files, never as for directories.
            if (rule.isMatch(path, false)) {
                rule.getAttributes().forEach(a -> attributes.put(a.getKey(), a));
            }
        }
    }

    private static AttributesNode parse(Path file, boolean caseAware) throws IOException
    {
        AttributesNode node = new AttributesNode();
        try (InputStream in = IgnoreRules.open(file, caseAware)) {
            node.parse(in);
        }
        return node;
    }
}
