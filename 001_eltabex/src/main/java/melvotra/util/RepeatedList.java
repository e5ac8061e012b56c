package melvotra.util;

import java.util.AbstractList;
import java.util.List;

/** A read-only list of the members of a list repeated a number of times. */
public class RepeatedList<T> extends AbstractList<T> {
	private final List<T> d_list;
	private final int d_times;

	public RepeatedList(List<T> list, int times) {
		d_list = list;
		d_times = times;
	}

	@Override
	public T get(int ix) {
		if(ix < 0 || ix >= size()) {
			throw new IndexOutOfBoundsException(ix);
		}
		return d_list.get(ix % d_list.size());
	}

	@Override
	public int size() {
		return d_list.size() * d_times;
	}
}
