/*
 * Exposes an LLM config and whether it is enabled.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface LlmSupplier {
	@NotNull
	LlmConfig getLlm();
	boolean isEnabled();
}
