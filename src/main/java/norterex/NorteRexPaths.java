package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Implemented by the host: where NorteRex keeps its settings (searched for prompt files).
 */
public interface NorteRexPaths
{
    @NotNull
    Path getSettingsDirectory();
}
