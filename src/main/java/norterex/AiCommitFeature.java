package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An AI commit feature; the host registers it and calls it when HEAD or the repository changes.
 */
public interface AiCommitFeature
{
    void addEnabledKeys(@NotNull KeyCollector keys, @NotNull String keyPrefix);

    void fillMenu(@NotNull MenuGroup group);

    void stateChanged(@Nullable AiFeatureState state, @Nullable ApiKeyProvider apiKeyProvider, @NotNull KeyCollector keys,
                      @NotNull String keyPrefix);
}
