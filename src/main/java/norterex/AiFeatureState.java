package norterex;

/**
 * The host's state handed to an AiCommitFeature.
 */
public interface AiFeatureState
{
}
