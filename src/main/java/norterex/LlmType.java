/*
 * Lists the supported LLM providers. Each has a config key, a display name, optional default and
 * reasoning model presets, an optional base URI ending in a slash, optional API-key help text, a
 * connection factory and a session decorator. fromKey maps an LLM section's type value to a
 * constant, and AiConfiguration uses the base URI when no url is set and the presets for
 * ${generic} and ${reasoning}. Each factory builds a connection for its provider's endpoint path
 * from the LlmConfig.
 */
package norterex;

import java.net.URI;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum LlmType {
	/**
	 * The session decorator returns the session unchanged, while the other keyed providers wrap it
	 * in a chat-completion session.
	 */
	ANTHROPIC(
			"anthropic",
			"Anthropic",
			"claude-sonnet-4-20250514",
			"claude-opus-4-20250514",
			URI.create("https://api.anthropic.com/v1/"),
			"The API key can be created in your [https://console.anthropic.com/settings/keys Anthropic account].",
			(llm, listener, settings) -> new AnthropicConnection(llm.getEndpointUri("messages"), createAuth(llm, listener), llm.getModel(), llm.getParameters(), settings),
			r -> r
	),
	/**
	 * No model presets, so ${generic} or ${reasoning} fails for this type and a concrete model
	 * must be set.
	 */
	GITHUB(
			"github",
			"GitHub",
			null,
			null,
			URI.create("https://models.github.ai/inference/"),
			null,
			(llm, listener, settings) -> new OpenAiConnection(llm.getEndpointUri("chat/completions"), createAuth(llm, listener), llm.getModel(), llm.getParameters(), settings),
			session -> new DelegatingSession(new ChatCompletionSession(session))
	),
	MISTRAL(
			"mistral",
			"Mistral",
			"mistral-small-2506",
			"magistral-small-2506",
			URI.create("https://api.mistral.ai/v1/"),
			"The API key can be created in your [https://console.mistral.ai/api-keys Mistral account].",
			(llm, listener, settings) -> new MistralConnection(llm.getEndpointUri("chat/completions"), createAuth(llm, listener), llm.getModel(), llm.getParameters(), settings),
			session -> new DelegatingSession(new ChatCompletionSession(session))
	),
	/**
	 * No base URI, presets or key help, so url and a concrete model must be configured; the
	 * connection receives neither authentication nor the JSON parameters.
	 */
	OLLAMA(
			"ollama",
			"Ollama",
			null,
			null,
			null,
			null,
			(llm, listener, settings) -> new OllamaConnection(llm.getEndpointUri("api/chat"), llm.getModel(), settings),
			OllamaSessions::wrap
	),
	OPENAI(
			"openai",
			"OpenAI",
			"gpt-4.1",
			"o4-mini",
			URI.create("https://api.openai.com/v1/"),
			"The API key can be created in your [https://platform.openai.com/settings/organization/api-keys OpenAI account].",
			(llm, listener, settings) -> new OpenAiConnection(llm.getEndpointUri("chat/completions"), createAuth(llm, listener), llm.getModel(), llm.getParameters(), settings),
			session -> new DelegatingSession(new ChatCompletionSession(session))
	),
	;

	@NotNull
	final String key;
	@NotNull
	private final String displayName;
	@Nullable
	private final String defaultModel;
	@Nullable
	private final String reasoningModel;
	@Nullable
	private final URI baseUri;
	@Nullable
	private final String apiKeyHelp;
	final ConnectionFactory connectionFactory;
	private final SessionDecorator responseAdapter;

	/**
	 * Exact, case-sensitive match on key; null or unknown text raises ConfigException.
	 */
	public static LlmType fromKey(@Nullable String key) throws ConfigException {
		return Arrays.stream(LlmType.values())
				.filter(t -> t.key.equals(key))
				.findFirst()
				.orElseThrow(() -> new ConfigException("Invalid norterex-ai-llm type '" + key + "'"));
	}

	LlmType(@NotNull String key, @NotNull String displayName, @Nullable String defaultModel, @Nullable String reasoningModel,
			@Nullable URI baseUri, @Nullable String apiKeyHelp, ConnectionFactory connectionFactory,
			SessionDecorator responseAdapter) {
		// Base URIs must end with a slash, the same form readUrl gives a configured url; the check
		// runs as the constants are created.
		Asserts.isTrue(baseUri == null || baseUri.toString().endsWith("/"));
		this.key = key;
		this.displayName = displayName;
		this.defaultModel = defaultModel;
		this.reasoningModel = reasoningModel;
		this.baseUri = baseUri;
		this.apiKeyHelp = apiKeyHelp;
		this.connectionFactory = connectionFactory;
		this.responseAdapter = responseAdapter;
	}

	@NotNull
	public String getKey() {
		return key;
	}

	@NotNull
	public String getDisplayName() {
		return displayName;
	}

	@Nullable
	public String getDefaultModel() {
		return defaultModel;
	}

	@Nullable
	public String getReasoningModel() {
		return reasoningModel;
	}

	@Nullable
	public URI getBaseUri() {
		return baseUri;
	}

	@Nullable
	public String getApiKeyHelp() {
		return apiKeyHelp;
	}

	public SessionDecorator getResponseAdapter() {
		return responseAdapter;
	}

	/**
	 * Keyed providers build their authentication here from the listener and the LLM config.
	 */
	private static LlmAuthentication createAuth(@NotNull LlmConfig llm, @NotNull ConnectionListener listener) {
		return new ApiKeyAuthentication(listener, llm);
	}
}
