package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Told by the host's settings files after each saved change.
 */
public interface SettingsListener
{
    void settingsChanged(@NotNull Set<String> groupIds);
}
