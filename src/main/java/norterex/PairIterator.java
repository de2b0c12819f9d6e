/*
 * Iterates a raw Iterable of TextDifference and yields each item together with its counterpart, as
 * the two-element array {difference, counterpart}. next returns that same array typed as Object,
 * remove is not supported, and an item that is not a TextDifference fails the cast.
 */
package norterex;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

final class PairIterator
    implements Iterator
{
    private final Iterator delegate;

    public PairIterator(@NotNull Iterable source)
    {
        super();
        this.delegate = source.iterator();
    }

    @Override
    public boolean hasNext()
    {
        return delegate.hasNext();
    }

    public TextDifference[] nextPair()
    {
        TextDifference one = (TextDifference) delegate.next();
        TextDifference two = one.getCounterpart();
        return new TextDifference[]{one, two};
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next()
    {
        return nextPair();
    }
}
