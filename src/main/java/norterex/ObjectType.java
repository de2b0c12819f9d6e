/*
 * Maps a JGit file mode to an entry type by identity comparison with the FileMode constants; every
 * mode other than executable, symlink and gitlink counts as REGULAR.
 */
package norterex;

import org.eclipse.jgit.lib.FileMode;

public enum ObjectType
{
    REGULAR, EXECUTABLE, SYMLINK, GITLINK;

    static ObjectType of(FileMode mode)
    {
        if (mode == FileMode.EXECUTABLE_FILE) {
            return EXECUTABLE;
        }
        return mode == FileMode.SYMLINK ? SYMLINK : mode == FileMode.GITLINK ? GITLINK : REGULAR;
    }
}
