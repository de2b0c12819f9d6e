/*
 * Holds one Repository and lazily opens a single JGit ObjectReader that getObjectReader hands out
 * and close releases; both methods synchronize on this object, so opening and closing never
 * overlap. An IOException while opening surfaces as GitException, and getNotesWriter builds a new
 * NotesWriter on each call.
 */
package norterex;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectReader;
import org.jetbrains.annotations.NotNull;

/**
 * An open access to one repository; the host creates it.
 */
public final class RepositoryAccess implements AutoCloseable
{
    private final Repository repository;
    /**
     * Null until the first getObjectReader call; close touches it only if it was opened.
     */
    private ObjectReader reader;

    public RepositoryAccess(@NotNull Repository repository)
    {
        super();
        this.repository = repository;
    }

    @NotNull
    public Repository getRepository()
    {
        return repository;
    }

    @NotNull
    public synchronized ObjectReader getObjectReader() throws GitException
    {
        if (reader == null) {
            try {
                reader = repository.getJGitRepository().newObjectReader();
            }
            catch (IOException e) {
                throw new GitException(e);
            }
        }
        return reader;
    }

    @NotNull
    public NotesWriter getNotesWriter()
    {
        return new NotesWriter(repository);
    }

    @Override
    public synchronized void close()
    {
        if (reader != null) {
            reader.close();
        }
    }
}
