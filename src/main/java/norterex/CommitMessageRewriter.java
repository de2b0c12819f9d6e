/*
 * Rewords commits on HEAD's first-parent chain. rewrite walks back from HEAD to collect the chain,
 * then writes new commits oldest first so each can point at its rewritten parent. HEAD moves to
 * the new tip only if it still holds the value read at the start.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

/**
 * Rewrites commit messages on HEAD's first-parent chain; trees and authors stay.
 */
final class CommitMessageRewriter
{
    private final RepositoryAccess access;

    CommitMessageRewriter(@NotNull RepositoryAccess access)
    {
        super();
        this.access = access;
    }

    void rewrite(@NotNull Map<CommitId, String> messages, @NotNull RewriteMode mode) throws GitException
    {
        Repository repository = access.getRepository();
        CommitId head = Asserts.notNull(repository.readHead());
        try (RevWalk walk = new RevWalk(access.getObjectReader())) {
            org.eclipse.jgit.lib.Repository jgit = repository.getJGitRepository();
            // HEAD's first-parent chain, newest first, down to the oldest commit to reword
            List<RevCommit> chain = new ArrayList<>();
            Set<CommitId> remaining = new HashSet<>(messages.keySet());
            // Stays -1 if no requested id is on the chain, so the rebuild loop writes nothing.
            int oldest = -1;
            // Stops once every requested id is found or the root is passed; ids not on the
            // first-parent chain are ignored. Example: for H, P1, P2 with a message for P1, the
            // chain is [H, P1] and oldest is 1.
            for (RevCommit c = walk.parseCommit(head.getHash()); c != null && !remaining.isEmpty();
                 c = c.getParentCount() > 0 ? walk.parseCommit(c.getParent(0)) : null) {
                chain.add(c);
                if (remaining.remove(CommitId.of(c))) {
                    oldest = chain.size() - 1;
                }
            }

            ObjectId newHead = head.getHash();
            try (ObjectInserter inserter = jgit.newObjectInserter()) {
                for (int i = oldest; i >= 0; i--) {
                    RevCommit c = chain.get(i);
                    // Copied into an ObjectId array because getParents returns RevCommit[], which
                    // could not hold the plain ObjectId assigned below.
                    ObjectId[] parents = Arrays.copyOf(c.getParents(), c.getParentCount(), ObjectId[].class);
                    // The oldest reworded commit keeps its parents; each newer commit gets the
                    // rewritten commit as first parent, and merge parents stay.
                    if (i < oldest) {
                        parents[0] = newHead;
                    }
                    String message = messages.get(CommitId.of(c));
                    CommitBuilder builder = new CommitBuilder();
                    builder.setTreeId(c.getTree());
                    builder.setParentIds(parents);
                    builder.setAuthor(c.getAuthorIdent());
                    // Every rebuilt commit, reworded or not, gets a committer from the
                    // repository's configuration with the current time.
                    builder.setCommitter(new PersonIdent(jgit));
                    builder.setMessage(message != null ? message : c.getFullMessage());
                    newHead = inserter.insert(builder);
                }
                inserter.flush();
            }

            RefUpdate update = jgit.updateRef(Constants.HEAD);
            // The expected old id makes the update fail if HEAD moved meanwhile; force is needed
            // because the new tip does not descend from the old one.
            update.setExpectedOldObjectId(head.getHash());
            update.setNewObjectId(newHead);
            update.setForceUpdate(true);
            update.setRefLogMessage(mode.reflogMessage, false);
            RefUpdate.Result result = update.update();
            if (result != RefUpdate.Result.FORCED && result != RefUpdate.Result.FAST_FORWARD && result != RefUpdate.Result.NEW) {
                throw new GitException("Failed to update HEAD: " + result);
            }
        }
        catch (IOException e) {
            throw new GitException("Failed to reword commits", e);
        }
    }
}
