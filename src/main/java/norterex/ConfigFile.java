/*
 * A layered git configuration built on a chain of JGit Config objects, where each layer falls back
 * to its base for lookups. load stacks a file layer on a given base and turns I/O and syntax
 * failures into ConfigException. The typed getters turn JGit's IllegalArgumentException for
 * unreadable values into ConfigValueException. findDefiningConfig and forEachEntry walk the chain
 * from the top layer down through getBaseConfig to find which layer set a value.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.SequencedSet;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A layered git-config (each layer's base is the next lower one), backed by JGit.
 */
public final class ConfigFile
{
    /**
     * The top layer; reads through JGit fall back through its base layers.
     */
    private final Config config;

    ConfigFile(@NotNull Config config)
    {
        super();
        this.config = config;
    }

    /**
     * Loads a git-config file (with its includes) on top of base; a missing file gives an empty layer.
     */
    @NotNull
    public static ConfigFile load(@Nullable ConfigFile base, @NotNull Path file) throws ConfigException
    {
        // A null base makes the new file the bottom layer of its chain.
        FileBasedConfig config = new FileBasedConfig(base != null ? base.config : null, file.toFile(), FS.DETECTED);
        try {
            config.load();
        }
        catch (IOException | ConfigInvalidException e) {
            // I/O and parse errors both surface as one checked type, with the original exception
            // kept as the cause.
            throw new ConfigException(e.getMessage(), e);
        }
        return new ConfigFile(config);
    }

    /**
     * @return the top-most layer which defines the key, or null.
     */
    @Nullable
    public static ConfigFile findDefiningConfig(@NotNull ConfigFile config, @NotNull String section, @Nullable String subsection, @NotNull String name)
    {
        // Walks from the top layer down and stops at the first layer whose getNames contains the
        // key. The wrapper keeps that layer's own base chain, so reads through it still fall back
        // to lower layers.
        for (Config c = config.config; c != null; c = c.getBaseConfig()) {
            if (c.getNames(section, subsection).contains(name)) {
                return new ConfigFile(c);
            }
        }
        return null;
    }

    @Nullable
    public Path getBaseFile()
    {
        return getBaseFile(config);
    }

    @NotNull
    public SequencedSet<String> getSubsectionNames(@NotNull String section)
    {
        // Copied into a LinkedHashSet, which keeps JGit's order and can be changed without
        // touching the config.
        return new LinkedHashSet<>(config.getSubsections(section));
    }

    @Nullable
    public String getString(@NotNull String section, @Nullable String subsection, @NotNull String name)
    {
        return config.getString(section, subsection, name);
    }

    public String getStringOrDefault(@NotNull String section, @Nullable String subsection, @NotNull String name, String defaultValue)
    {
        String value = getString(section, subsection, name);
        // defaultValue is used only when the lookup through all layers gives null.
        return value != null ? value : defaultValue;
    }

    @NotNull
    public String getRequiredString(@NotNull String section, @Nullable String subsection, @NotNull String name) throws ConfigValueException
    {
        String value = getString(section, subsection, name);
        if (value == null) {
            // The message names the key as section.subsection.name, or section.name without a
            // subsection, for example "Missing value for 'core.editor'".
            throw new ConfigValueException("Missing value for '" + section + (subsection != null ? "." + subsection : "") + "." + name + "'");
        }
        return value;
    }

    public boolean getBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name, boolean defaultValue) throws ConfigValueException
    {
        try {
            // JGit throws IllegalArgumentException for text it can't read as a boolean; callers
            // get the checked ConfigValueException with the same message instead.
            return config.getBoolean(section, subsection, name, defaultValue);
        }
        catch (IllegalArgumentException e) {
            throw new ConfigValueException(e.getMessage(), e);
        }
    }

    public boolean getSectionBoolean(@NotNull String section, @NotNull String name, boolean defaultValue) throws ConfigValueException
    {
        return getBoolean(section, null, name, defaultValue);
    }

    public int getInt(@NotNull String section, @Nullable String subsection, @NotNull String name, int defaultValue) throws ConfigValueException
    {
        try {
            // Same conversion as getBoolean, here for text that JGit can't read as an int.
            return config.getInt(section, subsection, name, defaultValue);
        }
        catch (IllegalArgumentException e) {
            throw new ConfigValueException(e.getMessage(), e);
        }
    }

    /**
     * Passes every value that a layer defines itself, top layer first, with lower-cased section and key.
     */
    public void forEachEntry(@NotNull EntryConsumer consumer)
    {
        for (Config c = config; c != null; c = c.getBaseConfig()) {
            // JGit's getStringList on a layer returns the base chain's values followed by the
            // layer's own. Skipping the base's count leaves only the values this layer adds.
            // Example: the base has 2 values for a key and this layer adds 1, so all.length is 3,
            // skip is 2, and one value is passed on.
            Config base = c.getBaseConfig();
            for (String section : c.getSections()) {
                List<String> subsections = new ArrayList<>();
                // The null subsection comes first, so keys set directly under the section are
                // passed before keys in its subsections.
                subsections.add(null);
                subsections.addAll(c.getSubsections(section));
                for (String subsection : subsections) {
                    for (String name : c.getNames(section, subsection)) {
                        String[] all = c.getStringList(section, subsection, name);
                        int skip = base == null ? 0 : base.getStringList(section, subsection, name).length;
                        for (int i = skip; i < all.length; i++) {
                            String raw = all[i];
                            // Config.isMissing detects a key written without '='. Such an entry
                            // passes its raw marker but a null value.
                            consumer.accept(section.toLowerCase(Locale.ROOT), subsection, name.toLowerCase(Locale.ROOT), raw,
                                            Config.isMissing(raw) ? null : raw, getBaseFile(c));
                        }
                    }
                }
            }
        }
    }

    @Nullable
    private static Path getBaseFile(@NotNull Config config)
    {
        // Only file-backed layers have an origin file; any other layer gives null.
        return config instanceof FileBasedConfig f ? f.getFile().toPath() : null;
    }

    public interface EntryConsumer
    {
        void accept(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable String rawValue,
                    @Nullable String value, @Nullable Path originFile);
    }
}
