package norterex;

/**
 * Thrown when code reaches a state that must not happen.
 */
public final class AssertionFailure extends RuntimeException
{
    public AssertionFailure()
    {
        super();
    }

    public AssertionFailure(String message)
    {
        super(message);
    }

    public AssertionFailure(Throwable cause)
    {
        super(cause);
    }
}
