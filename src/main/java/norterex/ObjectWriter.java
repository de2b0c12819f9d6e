/*
 * Computes git blob ids for work-tree files without storing the blobs, using its own JGit
 * repository and one inserter. Each lookup consults the FileCache first, which also checks a
 * timeout, and stores new ids there. When CRLF conversion applies, line endings are normalized to
 * LF before hashing. close releases the inserter and then the repository.
 */
package norterex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.io.AutoLFInputStream;

/**
 * Computes blob ids of work-tree files (with CRLF conversion when configured).
 */
final class ObjectWriter implements AutoCloseable
{
    private final org.eclipse.jgit.lib.Repository repository;
    private final ObjectInserter inserter;
    private final boolean crlf;
    private final FileCache cache;

    ObjectWriter(Path gitDirectory, ConfigFile settings, ScanOptions options, boolean checkSubmodules, FileCache cache) throws IOException
    {
        super();
        this.repository = new FileRepositoryBuilder().setGitDir(gitDirectory.toFile()).setMustExist(true).build();
        this.inserter = repository.newObjectInserter();
        String autoCrLf = settings.getString("core", null, "autocrlf");
        // An unset core.autocrlf reads as null, which matches neither value, so then only the scan
        // option can turn conversion on.
        this.crlf = options.isAutoCrLfInput() || "true".equalsIgnoreCase(autoCrLf) || "input".equalsIgnoreCase(autoCrLf);
        this.cache = cache;
    }

    ObjectId computeObjectId(FileInfo info) throws IOException, StatusException
    {
        cache.checkTimeout();
        ObjectId id = cache.get(info);
        if (id != null) {
            return id;
        }
        Path file = Asserts.notNull(info.file);
        if (info.symlink) {
            // A symlink hashes as its target text with backslashes turned into slashes, so a
            // target written as dir\file hashes like dir/file.
            id = computeObjectId(Files.readSymbolicLink(file).toString().replace('\\', '/').getBytes(StandardCharsets.UTF_8));
        } else {
            try {
                if (crlf) {
                    // The blob header needs the length first, and the converted content is shorter
                    // than the file when CR characters are removed. The file is therefore read
                    // twice: once to count the converted bytes and once to hash them.
                    long length;
                    try (InputStream in = AutoLFInputStream.create(Files.newInputStream(file), AutoLFInputStream.StreamFlag.DETECT_BINARY)) {
                        length = in.transferTo(OutputStream.nullOutputStream());
                    }
                    try (InputStream in = AutoLFInputStream.create(Files.newInputStream(file), AutoLFInputStream.StreamFlag.DETECT_BINARY)) {
                        id = inserter.idFor(Constants.OBJ_BLOB, length, in);
                    }
                } else {
                    try (InputStream in = Files.newInputStream(file)) {
                        // The length comes from the recorded FileInfo, so a file that shrank after
                        // being listed ends before that many bytes are read.
                        id = inserter.idFor(Constants.OBJ_BLOB, info.getSize(), in);
                    }
                }
            }
            catch (EOFException e) {
                // An early end of file means the file changed during the scan, so the whole scan
                // is restarted.
                throw new RestartScanException();
            }
        }
        cache.put(info, id);
        return id;
    }

    ObjectId computeObjectId(byte[] content)
    {
        return inserter.idFor(Constants.OBJ_BLOB, content);
    }

    @Override
    public void close()
    {
        inserter.close();
        repository.close();
    }
}
