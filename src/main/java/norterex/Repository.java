package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * The work tree and its Git repository.
 */
public class Repository
{
    private final Path root;
    private org.eclipse.jgit.lib.Repository jgitRepository;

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
                jgitRepository = new FileRepositoryBuilder().setWorkTree(root.toFile()).setMustExist(true).build();
            }
            catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        return jgitRepository;
    }
}
