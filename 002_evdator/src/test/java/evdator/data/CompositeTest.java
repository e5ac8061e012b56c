/*
 * Checks a composite's views and edits on the tree root{g1{a, g2{b}}, c}. The constructor builds
 * this tree anew for each test, because JUnit makes a fresh instance for each test method by
 * default.
 */
package evdator.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import evdator.feature.tags.Tag;

/** A composite's deep views, placed inserts, reordering and merged properties. */
class CompositeTest
{
	private final GeomComposite<ICompElement> d_root = new GeomComposite<>("root");
	private final GeomComposite<ICompElement> d_g1 = new GeomComposite<>("g1"), d_g2 = new GeomComposite<>("g2");
	private final Tag d_a = new Tag("a"), d_b = new Tag("b"), d_c = new Tag("c");

	CompositeTest()
	{
		d_g2.add(d_b);
		d_g1.addAll(d_a, d_g2);
		d_root.addAll(d_g1, d_c);
	}

	@Test
	void flattenAndDeepViews()
	{
		assertEquals(Set.of(d_a, d_b, d_c), d_root.flatten(Tag.class));
		assertEquals(Set.of(d_a, d_b, d_c), d_root.flatten());
		// Deep nodes are only the nested composites, in depth order; the tags and root itself are
		// not included.
		assertEquals(List.of(d_g1, d_g2), d_root.getDeepNodes());
		assertEquals(Set.of(d_b), d_root.flatten(Tag.class, t -> t.getName().equals("b")));
		assertSame(d_g2, Composite.findParent(d_root, d_b));
	}

	@Test
	void insertAtPlacesAndReorder()
	{
		Tag x = new Tag("x"), y = new Tag("y");
		// The indexes are positions in the result: x ends at 0 and y at 2, which gives [x, g1, y,
		// c].
		d_root.insert(new ICompElement[] {x, y}, new int[] {0, 2});
		assertEquals(List.of(x, d_g1, y, d_c), d_root.getMembers());

		// The listed members move to the front in the given order, and the rest keep their
		// relative order.
		d_root.reorder(List.of(d_c, x));
		assertEquals(List.of(d_c, x, d_g1, y), d_root.getMembers());

		d_root.remove(x);
		// Removing x shifts g1 from 2 to 1.
		assertEquals(1, d_root.indexOf(d_g1));
	}

	@Test
	void groupPropertyIsItsMembers()
	{
		// The name is set on a and b alike. Reading a and c, whose names differ ("same" and "c"),
		// gives NON_UNIFORM.
		Composite.setProperty(NamedMerlinObj.NAME, "same", List.of(d_a, d_b));
		assertEquals("same", Composite.getProperty(NamedMerlinObj.NAME, List.of(d_a, d_b)));
		assertEquals(ICompElement.NON_UNIFORM, Composite.getProperty(NamedMerlinObj.NAME, List.of(d_a, d_c)));
	}
}
