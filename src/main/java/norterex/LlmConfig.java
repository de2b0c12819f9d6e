/*
 * Holds the settings of one configured LLM in final fields and turns its base URL into endpoint
 * URIs. buildUri resolves a path against the base URL and appends the configured query parameters.
 * getEndpointUri wraps buildUri so callers need no checked exception handling. withApiKey builds a
 * new instance that shares every other field, so a key can be supplied later without changing the
 * original.
 */
package norterex;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One configured LLM ([norterex-ai-llm "name"]).
 */
public final class LlmConfig
{
    @NotNull
    final String name;
    private final LlmType type;
    private final URI url;
    private final String urlQueryParams;
    private final String apiKey;
    private final String model;
    private final Map<String, Object> parameters;

    LlmConfig(@NotNull String name, @NotNull LlmType type, @NotNull URI url, @Nullable String urlQueryParams,
              @Nullable String apiKey, @NotNull String model, @NotNull Map<String, Object> parameters)
    {
        super();
        this.name = name;
        this.type = type;
        this.url = url;
        this.urlQueryParams = urlQueryParams;
        this.apiKey = apiKey;
        this.model = model;
        this.parameters = parameters;
    }

    @NotNull
    URI buildUri(@NotNull String path) throws URISyntaxException
    {
        String s = url.resolve(path).toString();
        if (urlQueryParams != null) {
            // The separator depends on whether the resolved URL already has a query: with params
            // k=1, .../chat?x=2 becomes .../chat?x=2&k=1 and .../chat becomes .../chat?k=1.
            s += (s.contains("?") ? "&" : "?") + urlQueryParams;
        }
        return new URI(s);
    }

    @NotNull
    public URI getEndpointUri(@NotNull String path)
    {
        try {
            return buildUri(path);
        }
        catch (URISyntaxException e) {
            // The checked URISyntaxException reaches callers as an unchecked AssertionFailure
            // carrying the same message.
            throw new AssertionFailure(e.getMessage());
        }
    }

    @NotNull
    public String getModel()
    {
        return model;
    }

    @NotNull
    public Map<String, Object> getParameters()
    {
        return parameters;
    }

    @Nullable
    public String getApiKey()
    {
        return apiKey;
    }

    @NotNull
    public LlmType getType()
    {
        return type;
    }

    /**
     * @return a copy with the given API key (e.g. the host's key for an LLM configured without one).
     */
    @NotNull
    public LlmConfig withApiKey(@Nullable String apiKey)
    {
        // The parameters map is passed on by reference, so the copy and this instance share it.
        return new LlmConfig(name, type, url, urlQueryParams, apiKey, model, parameters);
    }
}
