/*
 * Callbacks through which a connection creates a session for a git root and LLM, and reports
 * errors, closing and completion.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConnectionListener {
	@NotNull
	LlmSession createSession(Path gitRoot, @NotNull LlmConfig llm);
	void onError(@NotNull LlmSession session, @Nullable String message);
	void onClose(@NotNull LlmSession session);
	void onDone();
}
