/*
 * Fixed, read-only list of components of one type that can be iterated and switched on or off as a
 * group.
 */
package melvotra.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** A {@link ComponentGroup} of components of one type. */
public class ComponentGroup2<T extends Component> implements ComponentGroup, Iterable<T> {
	private final List<T> d_items;

	@SafeVarargs
	public ComponentGroup2(T... items) {
		this(Arrays.asList(items));
	}

	public ComponentGroup2(Collection<T> items) {
		// The items are copied, so later changes to the passed collection don't reach the group,
		// and the returned list rejects changes.
		d_items = Collections.unmodifiableList(new ArrayList<>(items));
	}

	@Override
	public List<T> getComponents() {
		return d_items;
	}

	@Override
	public Iterator<T> iterator() {
		return d_items.iterator();
	}
}
