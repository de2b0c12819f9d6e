/*
 * Hashes a work-tree file into a Git object id, from either the file's own bytes or its LFS
 * pointer bytes.
 */
package norterex;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;

/**
 * Computes blob ids of work-tree files, through the Git-LFS clean filter for LFS files.
 */
final class StatusTracker
{
    private final LfsResolver lfsResolver;
    private final ObjectWriter objectWriter;

    StatusTracker(LfsResolver lfsResolver, ObjectWriter objectWriter)
    {
        super();
        this.lfsResolver = lfsResolver;
        this.objectWriter = objectWriter;
    }

    ObjectId computeObjectId(FileInfo file) throws IOException, StatusException
    {
        // Only a non-symlink file that an active resolver has an LFS state for takes this branch;
        // the pointer is hashed instead of the content, and file.lfsPointer is set as a side
        // effect.
        if (!file.symlink && lfsResolver.isActive() && lfsResolver.getState(file.path) != null) {
            byte[] pointer = LfsStatusFilter.lfsPointer(Asserts.notNull(file.file));
            file.lfsPointer = true;
            return objectWriter.computeObjectId(pointer);
        }
        return objectWriter.computeObjectId(file);
    }
}
