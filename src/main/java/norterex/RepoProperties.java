package norterex;

import org.eclipse.jgit.util.FS;

/**
 * File-system access of a repository (user home, executable support).
 */
public final class RepoProperties
{
    private final FS fs;

    public RepoProperties(FS fs)
    {
        super();
        this.fs = fs;
    }

    public FS getOptions()
    {
        return fs;
    }
}
