/*
 * Wraps a work tree and lazily opens one JGit repository for it, shared by the status-scanner
 * accessors and the history methods. Status-side methods turn an IOException into StatusException;
 * history-side ones turn it into GitException. readHead reads HEAD from disk on every call, while
 * getHead returns the value cached by the last reload and loads it on first use. The commit cache
 * is likewise created on first use and kept.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.UserConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The work tree and its Git repository.
 */
public class Repository
{
    private final Path root;
    /**
     * Opened on the first call to getJGitRepository and reused after that; like commitCache, head
     * and headLoaded, it is touched only by synchronized methods.
     */
    private org.eclipse.jgit.lib.Repository jgitRepository;
    private CommitCache commitCache;
    private CommitId head;
    /**
     * Needed besides head because null is a valid head for an unborn branch and so cannot mean not
     * yet loaded.
     */
    private boolean headLoaded;

    public Repository(@NotNull Path root)
    {
        super();
        this.root = root;
    }

    @NotNull
    public Path getRoot()
    {
        return root;
    }

    // Work-tree side (status scanner)

    @NotNull
    public Path getFile(@NotNull Config path)
    {
        return Config.resolvePath(root, path);
    }

    @NotNull
    public Path getGitDirectory() throws StatusException
    {
        return getStatusRepository().getDirectory().toPath();
    }

    @NotNull
    public Index readIndex() throws StatusException
    {
        return Index.read(this);
    }

    @NotNull
    public ConfigFile getSettings() throws StatusException
    {
        return new ConfigFile(getStatusRepository().getConfig());
    }

    @NotNull
    public RepoProperties getProperties() throws StatusException
    {
        return new RepoProperties(getStatusRepository().getFS());
    }

    @NotNull
    private org.eclipse.jgit.lib.Repository getStatusRepository() throws StatusException
    {
        try {
            return getJGitRepository();
        }
        catch (IOException e) {
            // Status-side callers get every failure as StatusException.
            throw new StatusException(e);
        }
    }

    /**
     * @return the cached JGit repository of the work tree.
     */
    @NotNull
    synchronized org.eclipse.jgit.lib.Repository getJGitRepository() throws IOException
    {
        if (jgitRepository == null) {
            try {
                // mustExist makes the builder fail if no repository is found for the work tree.
                jgitRepository = new FileRepositoryBuilder().setWorkTree(root.toFile()).setMustExist(true).build();
            }
            catch (IllegalArgumentException e) {
                // The builder can report a bad setup with IllegalArgumentException; rewrapping it
                // means every failure here reaches callers as an IOException.
                throw new IOException(e.getMessage(), e);
            }
        }
        return jgitRepository;
    }

    // Git history

    @NotNull
    public Commit loadCommit(@NotNull CommitId id) throws GitException
    {
        return getCommitCache().getCommit(id);
    }

    /**
     * @return HEAD as it is on disk now, or null for an unborn branch.
     */
    @Nullable
    public CommitId readHead() throws GitException
    {
        try {
            ObjectId id = getJGitRepository().resolve(Constants.HEAD);
            // resolve gives null when HEAD points at no object yet, as on an unborn branch.
            return id == null ? null : CommitId.of(id);
        }
        catch (IOException e) {
            throw new GitException("Failed to read HEAD", e);
        }
    }

    /**
     * @return HEAD as of the last reload().
     */
    @Nullable
    public synchronized CommitId getHead() throws GitException
    {
        if (!headLoaded) {
            // The first call loads HEAD; later calls return the cached value, even after HEAD
            // moves on disk, until reload runs again.
            reload();
        }
        return head;
    }

    public synchronized void reload() throws GitException
    {
        head = readHead();
        headLoaded = true;
    }

    /**
     * @return the merge, rebase, ... that is in progress, or null.
     */
    @Nullable
    public RepositoryStateKind getOngoingOperation() throws GitException
    {
        try {
            RepositoryStateKind kind = RepositoryStateKind.of(getJGitRepository().getRepositoryState());
            // A repository with nothing in progress yields null rather than NORMAL.
            return kind == RepositoryStateKind.NORMAL ? null : kind;
        }
        catch (IOException e) {
            throw new GitException(e);
        }
    }

    @NotNull
    public String getIdentity() throws GitException
    {
        try {
            UserConfig user = getJGitRepository().getConfig().get(UserConfig.KEY);
            // The committer name and email come from the repository's config and are joined as the
            // name followed by the email in angle brackets.
            return user.getCommitterName() + " <" + user.getCommitterEmail() + ">";
        }
        catch (IOException e) {
            throw new GitException(e);
        }
    }

    @NotNull
    public synchronized CommitCache getCommitCache()
    {
        if (commitCache == null) {
            // Created once and reused, so every caller shares one cache.
            commitCache = new CommitCache(this);
        }
        return commitCache;
    }

    /**
     * @return the commits the refs (HEAD included) point to, peeled.
     */
    @NotNull
    public RefsSnapshot getRefs() throws GitException
    {
        try {
            RefDatabase refDatabase = getJGitRepository().getRefDatabase();
            Map<String, CommitId> targets = new HashMap<>();
            for (Ref ref : refDatabase.getRefs()) {
                Ref peeled = refDatabase.peel(ref);
                // For an annotated tag this is the object the tag points to; for other refs the
                // peeled id is null and the ref's own id is used.
                ObjectId id = peeled.getPeeledObjectId() != null ? peeled.getPeeledObjectId() : peeled.getObjectId();
                // Refs without an object id, such as a symbolic ref to an unborn branch, are left
                // out.
                if (id != null) {
                    targets.put(ref.getName(), CommitId.of(id));
                }
            }
            return new RefsSnapshot(targets);
        }
        catch (IOException e) {
            throw new GitException("Failed to read refs", e);
        }
    }

    @NotNull
    public ReachabilityWalk createReachabilityWalk() throws GitException
    {
        try {
            // An IOException from opening the repository reaches callers as GitException.
            return new ReachabilityWalk(getJGitRepository());
        }
        catch (IOException e) {
            throw new GitException(e);
        }
    }
}
