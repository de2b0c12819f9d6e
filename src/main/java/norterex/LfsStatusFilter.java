/*
 * Computes Git blob ids from streams and turns work-tree files into Git LFS pointer text.
 * computeObjectId hashes exactly the given length and converts a stream that ends early into a
 * RestartScanException so the scan can begin again. lfsPointer returns a file as is when it
 * already is a pointer, else builds a version 1 pointer from the SHA-256 and byte count of its
 * content.
 */
package norterex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;

import org.jetbrains.annotations.Nullable;

/**
 * Blob ids of contents, and the Git-LFS clean filter (content to pointer).
 */
final class LfsStatusFilter
{
    private static final String POINTER_START = "version https://git-lfs.github.com/spec/";

    ObjectId computeObjectId(InputStream in, long length, ScanUi ui, @Nullable Config path) throws IOException, RestartScanException
    {
        try (ObjectInserter.Formatter formatter = new ObjectInserter.Formatter()) {
            // The length goes into the blob header before the content, so it must match the bytes
            // supplied; fewer bytes raise EOFException.
            return formatter.idFor(Constants.OBJ_BLOB, length, in);
        }
        catch (EOFException e) {
            if (path != null) {
                // The trace needs a path, but the restart happens in either case.
                ScanSource.trace(path, () -> "file shrank while hashing");
            }
            throw new RestartScanException();
        }
    }

    static byte[] lfsPointer(Path file) throws IOException
    {
        // Only files up to 1024 bytes are checked for an existing pointer, so large content is
        // never read wholly into memory.
        if (Files.size(file) <= 1024) {
            byte[] content = Files.readAllBytes(file);
            if (new String(content, StandardCharsets.UTF_8).startsWith(POINTER_START)) {
                return content;
            }
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        long size;
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            // One pass both hashes and counts the bytes, e.g. a 5-byte file yields "size 5".
            size = in.transferTo(OutputStream.nullOutputStream());
        }
        // The pointer has three newline-terminated lines in a fixed order: version, oid, size.
        return (POINTER_START + "v1\noid sha256:" + HexFormat.of().formatHex(digest.digest()) + "\nsize " + size + "\n")
                .getBytes(StandardCharsets.UTF_8);
    }
}
