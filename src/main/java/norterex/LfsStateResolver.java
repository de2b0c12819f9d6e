/*
 * Resolves one file's LFS status from its paths and index pointer id.
 */
package norterex;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;

interface LfsStateResolver
{
    LfsStatus getState(Repository repo, Config wtPath, Config indexPath, ObjectId indexPointerOid) throws IOException, StatusException;
}
