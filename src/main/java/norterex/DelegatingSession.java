/*
 * Passes each LlmSession callback unchanged to a wrapped session. A subclass can override one
 * callback and still forward the others through delegate.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

public class DelegatingSession implements LlmSession
{
    protected final LlmSession delegate;

    public DelegatingSession(@NotNull LlmSession delegate)
    {
        super();
        this.delegate = delegate;
    }

    @Override
    public void onResponse(@NotNull JSONObject response)
    {
        delegate.onResponse(response);
    }

    @Override
    public void onText(@NotNull String text)
    {
        delegate.onText(text);
    }
}
