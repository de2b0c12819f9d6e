package norterex;

/**
 * Tells which kind of AI configuration was found. Only sections starting with {@code norterex-ai-} are considered:
 * <ul>
 * <li>{@link AiAvailability#generated}: The configuration was automatically generated.</li>
 * <li>{@link AiAvailability#present}: Some AI configuration is present which was not only automatically
 * generated.</li>
 * <li>{@link AiAvailability#missing}: No AI configuration is found at all.</li>
 * </ul>
 */
public enum AiAvailability {
	missing,
	present,
	/**
	 * Chosen only when every value in a norterex-ai- section ends with "norterex-ai"; a single
	 * other value, or a null value, yields present.
	 */
	generated,
}
