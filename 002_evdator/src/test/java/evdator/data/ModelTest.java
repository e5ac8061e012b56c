/*
 * Covers a live model's events and a model's round trip through a stream. Edits run on the event
 * thread. Each edit is expected to deliver one record to an observer that collects them in a list,
 * so records.get(n) is the nth edit. The round trip writes with MerlinOOS, reads a detached model
 * back with EvdatorOIS, and loads it into a second live model.
 */
package evdator.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import melvotra.scene3d.geom.MatAttrs;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

import evdator.TestApp;
import evdator.data.material.Material;
import evdator.feature.tags.Tag;
import evdator.io.EvdatorOIS;
import evdator.io.MerlinOOS;

/** Edits of a model and the events they fire; a model written to a stream, read back and loaded. */
class ModelTest
{
	/** A new model of the running application. */
	private static EvdatorData newModel() throws Exception
	{
		// The application is started or fetched before any model is made.
		TestApp.get();
		return new EvdatorData(false);
	}

	private static void onEventThread(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	@Test
	void addAndRemoveFireEventsAndKeepTheHierarchy() throws Exception
	{
		EvdatorData md = newModel();
		GeomComposite<ICompElement> group = new GeomComposite<>("group");
		Tag tag = new Tag("tag");
		group.add(tag);
		List<IEventRecord<IMerlinObj>> records = new ArrayList<>();
		// Each notification's IMerlinObj events are appended as one record.
		IEventObserver observer = events -> records.add(events.getEvents(IMerlinObj.class));
		md.getEvents().addObserver(observer);

		onEventThread(() -> {
			// The group is added under a write lock, which yields exactly one record for the whole
			// addition.
			try(EvdatorData.WriteLock lock = md.lockWrite())
			{
				md.sceneGeom.add(group);
			}
		});
		assertEquals(1, records.size());
		assertTrue(records.get(0).getAddedObjs().contains(group));
		// The container that received the group is reported as changed with CHILD_ADDED.
		assertTrue(records.get(0).getChangedObjs(EvdatorData.CHILD_ADDED).contains(md.sceneGeom));
		// Adding the group also registers its nested tag, both in the hierarchy and in the model's
		// domain.
		assertSame(group, md.hierarchy.getParent(tag));
		assertSame(md, tag.getDomain());
		assertTrue(md.modified);

		// A rename outside an explicit lock still gives its own record.
		onEventThread(() -> tag.setName("renamed"));
		assertTrue(records.get(1).getChangedObjs().contains(tag));

		onEventThread(() -> md.sceneGeom.remove(group));
		assertTrue(records.get(2).getRemovedObjs().contains(group));
		// Removing the group clears the nested tag's parent and domain too.
		assertNull(md.hierarchy.getParent(tag));
		assertNull(tag.getDomain());
		// Keeps the observer reachable until here, so it cannot be collected while events are
		// still expected.
		Reference.reachabilityFence(observer);
	}

	@Test
	void writeReadAndLoadAModel() throws Exception
	{
		EvdatorData md = newModel();
		GeomComposite<ICompElement> group = new GeomComposite<>("group");
		Tag tag = new Tag("tag");
		Material mat = new Material("paint", new MatAttrs());
		onEventThread(() -> {
			group.add(tag);
			md.sceneGeom.add(group);
			md.materials.addAll(mat);
		});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The model is written from the test thread, after the edits on the event thread have
		// completed.
		new MerlinOOS(bytes).writeModel(md);

		EvdatorData read = new EvdatorOIS(new ByteArrayInputStream(bytes.toByteArray()), false, List.of())
			.readModel(EvdatorOIS.DM_DEFAULT);
		GeomComposite<?> readGroup = (GeomComposite<?>)read.sceneGeom.getMembers().get(0);
		assertEquals("group", readGroup.getName());
		assertEquals("tag", readGroup.getMembers().get(0).getName());
		assertEquals(tag.getResultsId(), readGroup.getMembers().get(0).getResultsId());
		// The model that was read back is not live: its objects carry no domain.
		assertNull(readGroup.getDomain());

		EvdatorData live = newModel();
		live.pauseUpdates();
		live.loadFrom(read);
		live.resumeUpdates();
		// Loading adopts the very objects that were read, placing them under the live model's
		// scene and domain.
		assertSame(live.sceneGeom, live.hierarchy.getParent(readGroup));
		assertSame(live, readGroup.getMembers().get(0).getDomain());
		Material readMat = live.materials.getMembers(Material.class).get(0);
		assertEquals("paint", readMat.getName());
		// The loaded material counts as local, and loading alone does not mark the model modified.
		assertTrue(live.materials.isLocal(readMat));
		assertFalse(live.modified);
	}
}
