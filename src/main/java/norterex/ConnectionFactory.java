/*
 * Creates the connection for one LLM config, given its listener and settings.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface ConnectionFactory {
	@NotNull
	LlmConnection createConnection(@NotNull LlmConfig llm, @NotNull ConnectionListener listener, @NotNull ConnectionSettings settings);
}
