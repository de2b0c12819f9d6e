/*
 * Opens a Git repository through JGit to read blobs, and locates the Git directory of a work tree.
 * find accepts a .git directory or a .git file whose gitdir line points elsewhere; open, isValid
 * and findDirectory all build on it. An LfsStore owns its JGit repository and releases it in
 * close, so it belongs in try-with-resources.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;

import org.jetbrains.annotations.Nullable;

/**
 * An opened Git repository to read blobs from; also detects nested repositories.
 */
public final class LfsStore implements AutoCloseable
{
    static final Config lfsDirectory = Config.ofName(".git");

    private final org.eclipse.jgit.lib.Repository repository;

    private LfsStore(org.eclipse.jgit.lib.Repository repository)
    {
        super();
        this.repository = repository;
    }

    /**
     * @return the Git directory of the work tree dir (a .git directory or the target of a .git file), or null.
     */
    @Nullable
    static Path find(Path dir, FS fs)
    {
        Path dotGit = fs.resolve(dir.toFile(), Constants.DOT_GIT).toPath();
        // A .git directory is returned as is; a .git file is read for its gitdir redirect.
        if (fs.isDirectory(dotGit.toFile())) {
            return dotGit;
        }
        if (fs.isFile(dotGit.toFile())) {
            try {
                for (String line : Files.readAllLines(dotGit)) {
                    if (line.startsWith("gitdir: ")) {
                        // Relative gitdir values resolve against the work-tree directory, while
                        // absolute ones replace it, as Path.resolve does.
                        return dir.resolve(line.substring("gitdir: ".length()).trim());
                    }
                }
            }
            catch (IOException e) {
                // An unreadable .git file is treated the same as having no repository.
                return null;
            }
        }
        return null;
    }

    static boolean isValid(Path dir, RepoProperties properties)
    {
        Path gitDir = find(dir, properties.getOptions());
        // Finding a directory is not enough; it must also pass JGit's repository check.
        return gitDir != null && RepositoryCache.FileKey.isGitRepository(gitDir.toFile(), properties.getOptions());
    }

    public static LfsStore open(Path dir, @Nullable Path gitDir, RepoProperties properties) throws StatusException
    {
        // A given gitDir skips the lookup entirely.
        Path resolved = gitDir != null ? gitDir : find(dir, properties.getOptions());
        if (resolved == null) {
            throw new StatusException("No Git repository at " + dir);
        }
        try {
            // setMustExist makes build fail for a missing repository; that and invalid-argument
            // failures both become StatusException.
            return new LfsStore(new FileRepositoryBuilder().setGitDir(resolved.toFile()).setFS(properties.getOptions()).setMustExist(true).build());
        }
        catch (IOException | IllegalArgumentException e) {
            throw new StatusException(e);
        }
    }

    static Path findDirectory(Path root, RepoProperties properties) throws IOException
    {
        Path gitDir = find(root, properties.getOptions());
        if (gitDir == null) {
            throw new IOException("No Git repository at " + root);
        }
        return gitDir;
    }

    void verify() throws StatusException
    {
        // Fails when the repository has no object database on disk.
        if (!repository.getObjectDatabase().exists()) {
            throw new StatusException("No object database in " + repository.getDirectory());
        }
    }

    Path getGitDirectory()
    {
        return repository.getDirectory().toPath();
    }

    <T> T read(ObjectId id, BlobReader<T> reader) throws StatusException
    {
        // Reader and blob stream both close after the callback returns, so the callback must
        // finish with the stream inside read.
        try (ObjectReader objectReader = repository.newObjectReader(); InputStream in = objectReader.open(id, Constants.OBJ_BLOB).openStream()) {
            return reader.read(in);
        }
        catch (IOException e) {
            throw new StatusException(e);
        }
    }

    @Override
    public void close()
    {
        repository.close();
    }

    @FunctionalInterface
    interface BlobReader<T>
    {
        T read(InputStream in) throws StatusException;
    }
}
