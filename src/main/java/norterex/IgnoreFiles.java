package norterex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.util.SystemReader;

import org.jetbrains.annotations.Nullable;

final class IgnoreFiles
{
    private IgnoreFiles()
    {
    }

    /**
     * @return the file of core.key ("~/" is the user home, relative to dir), else the existing
     *         XDG config file git/defaultName, else null.
     */
    @Nullable
    static Path findFile(String key, String defaultName, Path dir, ConfigFile settings, RepoProperties properties)
    {
        String value = settings.getString("core", null, key);
        if (value != null) {
            return value.startsWith("~/") ? properties.getOptions().userHome().toPath().resolve(value.substring(2)) : dir.resolve(value);
        }
        Path config = SystemReader.getInstance().getXdgConfigDirectory(properties.getOptions());
        Path file = config != null ? config.resolve("git").resolve(defaultName) : null;
        return file != null && Files.exists(file) ? file : null;
    }
}
