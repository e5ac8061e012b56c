/*
 * Checks Events, which collects added, removed and changed objects and delivers them to observers.
 * Calls deliver at once unless paused; pauses nest, and only the resume that ends the outermost
 * pause delivers the batch and returns true. Observers get records they can query by type and by
 * event key, are held weakly, are kept once each and are called in the order added. Changes an
 * observer makes go out in a later batch. A subclass can defer delivery by overriding
 * fireNotification.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EventsTest {
	/**
	 * Event keys passed to changed to tell kinds of change apart.
	 */
	static final Object EVT_SEL = "sel", EVT_MOVED = "moved";

	static class Shape {
	}

	/**
	 * Box extends Shape, so records queried for Shape also include Boxes.
	 */
	static class Box extends Shape {
	}

	/** Records, for each delivery, what the observer saw. */
	static class Recorder implements IEventObserver {
		final List<String> seen = new ArrayList<>();

		@Override
		public void update(Events events) {
			final IEventRecord<Shape> shapes = events.getEvents(Shape.class);
			// Each delivery is logged as counts: for example "1+0-0~" means one object added.
			seen.add(shapes.getAddedObjs().size() + "+" + shapes.getRemovedObjs().size() + "-"
				+ shapes.getChangedObjs().size() + "~");
		}
	}

	@Test
	void changesArriveAtOnceOrBatchedUntilTheLastResume() {
		final Events events = new Events();
		final Recorder rec = new Recorder();
		events.addObserver(rec);
		events.added(new Box());
		assertEquals(List.of("1+0-0~"), rec.seen);

		events.pause();
		events.pause();
		events.added(new Box());
		events.changed(new Shape(), EVT_MOVED);
		// Two pauses need two resumes. The first returns false and delivers nothing.
		assertFalse(events.resume());
		assertEquals(1, rec.seen.size());
		assertTrue(events.resume());
		// The batch holds the second Box and the moved Shape: 1 added and 1 changed.
		assertEquals(List.of("1+0-0~", "1+0-1~"), rec.seen);
	}

	@Test
	void recordsAnswerQueriesByTypeAndEventKey() {
		final Events events = new Events();
		final Box a = new Box(), b = new Box(), gone = new Box();
		final Shape s = new Shape();
		final List<IEventRecord<Shape>> got = new ArrayList<>();
		final IEventObserver observer = (e) -> {
			got.add(e.getEvents(Shape.class));
			assertTrue(e.isAffected(Box.class));
			assertEquals(1, e.getAffectedChannels(Box.class).size());
			assertFalse(e.getEvents(Shape.class, Box.class).getChangedObjs().contains(a));
		};
		events.addObserver(observer);
		events.pause();
		events.changed(a, EVT_SEL);
		events.changed(b, EVT_SEL, EVT_MOVED);
		events.changed(s);
		events.added(gone);
		events.removed(gone);
		events.resume();
		// Keeps the observer strongly reachable until delivery is over, since Events holds
		// observers weakly.
		Reference.reachabilityFence(observer);

		final IEventRecord<Shape> rec = got.get(0);
		// a and b were both changed under EVT_SEL. s was changed with no key and is not among
		// them.
		assertEquals(Set.of(a, b), rec.getChangedObjs(EVT_SEL));
		// b also changed under EVT_MOVED and s under no key, so both have changes other than
		// EVT_SEL.
		assertEquals(Set.of(b, s), rec.getChangedNotOfType(EVT_SEL));
		// The keyless change to s appears as EventChannel.EVT_GENERAL.
		assertTrue(rec.containsChange(EventChannel.EVT_GENERAL));
		assertFalse(rec.areChangesExclusiveTo(EVT_SEL, EVT_MOVED));
		// s's general change breaks exclusivity; filtering the record down to Boxes removes it.
		assertTrue(rec.filter((o) -> o instanceof Box).areChangesExclusiveTo(EVT_SEL, EVT_MOVED));
		// added and removed in the same batch: observers never hear of it
		assertFalse(rec.hasAddedObjs() || rec.hasRemovedObjs());
		// With the add and the remove cancelled out, only changes remain.
		assertTrue(rec.areChangesOnly());
	}

	@Test
	void subclassMayDeferDeliveryAndChangesMadeByObserversFollow() {
		final List<Runnable> deferred = new ArrayList<>();
		final Events events = new Events() {
			@Override
			protected void fireNotification() {
				// Queues the real delivery instead of running it, so the test decides when each
				// batch goes out.
				deferred.add(super::fireNotification);
			}
		};
		final Recorder rec = new Recorder();
		final Shape moved = new Shape();
		final IEventObserver mover = (e) -> {
			if(e.getEvents(Shape.class).hasAddedObjs()) {
				e.changed(moved, EVT_MOVED);
			}
		};
		// mover is added before rec, so it runs first in each delivery.
		events.addObserver(mover);
		events.addObserver(rec);
		events.added(new Shape());
		// Nothing is delivered until the queued call runs.
		assertTrue(rec.seen.isEmpty());
		// During this delivery mover calls changed, which queues another delivery.
		deferred.remove(0).run();
		assertEquals(List.of("1+0-0~"), rec.seen);
		// the observer's change is delivered in a batch of its own
		while(!deferred.isEmpty()) {
			deferred.remove(0).run();
		}
		assertEquals(List.of("1+0-0~", "0+0-1~"), rec.seen);
		Reference.reachabilityFence(mover);
	}

	@Test
	void observersAreHeldWeaklyOnceEachInOrder() throws InterruptedException {
		final Events events = new Events();
		final List<String> calls = new ArrayList<>();
		final IEventObserver first = (e) -> calls.add("first"), second = (e) -> calls.add("second");
		IEventObserver gone = (e) -> calls.add("gone");
		events.addObserver(first);
		events.addObserver(gone);
		events.addObserver(second);
		// Adding first a second time adds no second entry.
		events.addObserver(first);
		final WeakReference<IEventObserver> ref = new WeakReference<>(gone);
		gone = null;
		// Requests collections until gone is cleared, giving up after 100 tries.
		for(int i = 0; i < 100 && ref.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(ref.get());
		events.added(new Shape());
		// first runs once and before second, and the collected observer no longer runs.
		assertEquals(List.of("first", "second"), calls);
		events.removeObserver(first);
		events.added(new Shape());
		assertEquals(List.of("first", "second", "second"), calls);
		// Keeps second reachable until after the last delivery.
		Reference.reachabilityFence(second);
	}
}
