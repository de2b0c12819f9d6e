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
