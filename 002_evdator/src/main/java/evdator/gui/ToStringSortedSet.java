package evdator.gui;

import java.util.Collection;
import java.util.TreeSet;

/** A sorted set whose elements' toString() methods are compared to order things alphabetically */
public class ToStringSortedSet<T> extends TreeSet<T>
{
    private static final long serialVersionUID = 6430775095116237422L;

    // ----------
    
    /**
     * @param coll - an initial collection of elements
     */
    public ToStringSortedSet(Collection<? extends T> coll)
    {
        // The comparator is installed before addAll(). TreeSet keeps only one of any elements it
        // considers equal.
        super(new ToStringComparator());
        addAll(coll);
    }
}
