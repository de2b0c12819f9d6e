package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit annotation feature; the host registers it and calls it when its state changes.
 */
public interface Annotator<S>
{
    void initiate(@Nullable S state, @Nullable ApiKeyProvider apiKeyProvider, @NotNull ActionRegistry actions, @NotNull String prefix);

    void addAnnotationActions(@NotNull ActionRegistry actions, @NotNull String prefix);

    void addDropAllNotesItem(@NotNull MenuGroup group);

    /**
     * Creates the unified diff from base (the empty tree if null) to commit.
     *
     * @return the diff, or null if it is larger than limit bytes.
     */
    static byte @Nullable [] createDiff(@NotNull CommitId commit, @Nullable CommitId base, int limit, @Nullable Integer contextLines,
                                        @NotNull ObjectReader reader) throws GitException
    {
        try (RevWalk walk = new RevWalk(reader);
             ByteArrayOutputStream out = new ByteArrayOutputStream();
             DiffFormatter formatter = new DiffFormatter(out)) {
            RevTree tree = walk.parseCommit(commit.getHash()).getTree();
            RevTree baseTree = base != null ? walk.parseCommit(base.getHash()).getTree() : null;
            formatter.setReader(reader, new org.eclipse.jgit.lib.Config());
            formatter.setContext(contextLines != null ? contextLines : 3);
            formatter.format(baseTree, tree);
            formatter.flush();
            return out.size() > limit ? null : out.toByteArray();
        }
        catch (IOException e) {
            throw new GitException("Failed to create the diff of " + commit, e);
        }
    }
}
