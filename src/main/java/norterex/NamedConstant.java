package norterex;

/**
 * A constant that is compared by identity and shows its name.
 */
public abstract class NamedConstant
{
    private final String name;

    protected NamedConstant(String name)
    {
        super();
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
