package melvotra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EventsTest {
	static final Object EVT_SEL = "sel", EVT_MOVED = "moved";

	static class Shape {
	}

	static class Box extends Shape {
	}

	/** Records, for each delivery, what the observer saw. */
	static class Recorder implements IEventObserver {
		final List<String> seen = new ArrayList<>();

		@Override
		public void update(Events events) {
			final IEventRecord<Shape> shapes = events.getEvents(Shape.class);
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
		assertFalse(events.resume());
		assertEquals(1, rec.seen.size());
		assertTrue(events.resume());
		assertEquals(List.of("1+0-0~", "1+0-1~"), rec.seen);
	}

	@Test
	void recordsAnswerQueriesByTypeAndEventKey() {
		final Events events = new Events();
		final Box a = new Box(), b = new Box(), gone = new Box();
		final Shape s = new Shape();
		final List<IEventRecord<Shape>> got = new ArrayList<>();
		events.addObserver((e) -> {
			got.add(e.getEvents(Shape.class));
			assertTrue(e.isAffected(Box.class));
			assertEquals(1, e.getAffectedChannels(Box.class).size());
			assertFalse(e.getEvents(Shape.class, Box.class).getChangedObjs().contains(a));
		});
		events.pause();
		events.changed(a, EVT_SEL);
		events.changed(b, EVT_SEL, EVT_MOVED);
		events.changed(s);
		events.added(gone);
		events.removed(gone);
		events.resume();

		final IEventRecord<Shape> rec = got.get(0);
		assertEquals(Set.of(a, b), rec.getChangedObjs(EVT_SEL));
		assertEquals(Set.of(b, s), rec.getChangedNotOfType(EVT_SEL));
		assertTrue(rec.containsChange(EventChannel.EVT_GENERAL));
		assertFalse(rec.areChangesExclusiveTo(EVT_SEL, EVT_MOVED));
		assertTrue(rec.filter((o) -> o instanceof Box).areChangesExclusiveTo(EVT_SEL, EVT_MOVED));
		// added and removed in the same batch: observers never hear of it
		assertFalse(rec.hasAddedObjs() || rec.hasRemovedObjs());
		assertTrue(rec.areChangesOnly());
	}

	@Test
	void subclassMayDeferDeliveryAndChangesMadeByObserversFollow() {
		final List<Runnable> deferred = new ArrayList<>();
		final Events events = new Events() {
			@Override
			protected void fireNotification() {
				deferred.add(super::fireNotification);
			}
		};
		final Recorder rec = new Recorder();
		final Shape moved = new Shape();
		events.addObserver((e) -> {
			if(e.getEvents(Shape.class).hasAddedObjs()) {
				e.changed(moved, EVT_MOVED);
			}
		});
		events.addObserver(rec);
		events.added(new Shape());
		assertTrue(rec.seen.isEmpty());
		deferred.remove(0).run();
		assertEquals(List.of("1+0-0~"), rec.seen);
		// the observer's change is delivered in a batch of its own
		while(!deferred.isEmpty()) {
			deferred.remove(0).run();
		}
		assertEquals(List.of("1+0-0~", "0+0-1~"), rec.seen);
	}
}
