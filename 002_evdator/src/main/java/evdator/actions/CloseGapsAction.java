/*
 * Runs a menu action that closes narrow gaps in the selected rooms by adding boundary edges across
 * them. A dialog first asks for the gap tolerance and an optional minimum area; both are kept in
 * fields and reused on the next run. A long read-only task then computes a new model for each
 * modifiable selected room, keeping only rooms whose model changed. Under a write lock and a
 * single undo step, each changed room gets its new geometry and is separated into its connected
 * pieces. If a minimum area is set, split-off pieces at or below it are deleted before the
 * remaining rooms are cleaned up.
 */
package evdator.actions;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Nullable;
import melvotra.util.TaskProgress;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.geomops.SeparateGeom;
import evdator.data.GeomComposite;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.geom.SchematicModelGeom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.Geometry;
import evdator.geom.ModelConstrictor;
import evdator.gui.MerlinUDF;
import evdator.unitsystem.SIUS;
import evdator.unitsystem.UnitSystem;

/**
 * Globally close gaps in the room.
 */
public class CloseGapsAction extends AMerlinOp implements IEventObserver
{
	/**
	 * The hook holds the only instance shown here; its constructor registers for selection
	 * changes.
	 */
	public static final UIHook UI_HOOK = new UIHook(new CloseGapsAction(), Intl.intl("Close Gaps...,-,Close small gaps in the room by adding boundary edges."));
	
	// Gaps smaller than this are closed.
	private UnitDouble d_gapTol = new UnitDouble(6, NonSI.INCH);
	
	// Split-off rooms at or below this area are deleted; null keeps them all.
	private UnitDouble d_minRoomArea = mulArea(d_gapTol, d_gapTol);
	
	/**
	 * Registering as an observer makes update run on every selection change; the direct
	 * update(null) call sets the initial enabled state.
	 */
	public CloseGapsAction()
	{
		SelectionObserver.add(this, Object.class);
		update(null);
	}
	
	/**
	 * Takes rooms from the deep selection, so rooms nested in a selected floor or composite are
	 * included, but drops those whose modifications are not allowed.
	 */
	protected Set<SchematicRoom> getValidRooms(EvdatorData md)
	{
		return theUtil.filter(md.selection.getDeepSelected(SchematicRoom.class),
			new Predicate<SchematicRoom>()
			{
				@Override
				public boolean test(SchematicRoom o)
				{
					return o.getModificationsAllowed();
				}
			});
	}
	
	@Override
	public void update(Events events)
	{
		// The action is enabled only when the selection holds nothing but rooms, floors or
		// geometry composites.
		setEnabled(
			EvdatorApp.getApp().getData().selection.isExclusive(
				SchematicRoom.class, FloorComposite.class, GeomComposite.class));
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md)
	{
		MerlinUDF tolFld = new MerlinUDF(UnitSystem.SHORT_LENGTH);
		// Tolerance must be positive.
		tolFld.setValueRange(UnitDoubleVR.above(0., SI.METER, false));
		tolFld.setValue(d_gapTol);

		// The box starts ticked unless the previous run cleared the area limit.
		guiCheckBox keepLargeRoomsCB = new guiCheckBox(Intl.intl("Delete small, split-off rooms"), d_minRoomArea != null);
		MerlinUDF minRoomAreaFld = new MerlinUDF(UnitSystem.AREA);
		minRoomAreaFld.setValueRange(UnitDoubleVR.above(0., SIUS.unit(UnitSystem.AREA), false));
		// When the previous run stored null, the field falls back to the tolerance squared so it
		// still shows a usable value.
		minRoomAreaFld.setValue(d_minRoomArea == null ? mulArea(d_gapTol, d_gapTol) : d_minRoomArea);
		
		LinkStatus.link(keepLargeRoomsCB, new Component[] { minRoomAreaFld });
		
		guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Close Gaps"), guiDialog.OK | guiDialog.CANCEL);
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(Intl.intl("Close gaps smaller than:"), tolFld);
		gb.addRow(keepLargeRoomsCB, 0);
		gb.addIdentRow(Intl.intl("Minimum room area:"), minRoomAreaFld);
		gb.finalizeRows();
		// Cancelling returns before either stored setting is overwritten.
		if (dlg.doModal() != guiDialog.OK)
			return;
		
		d_gapTol = (UnitDouble)tolFld.getValue();
		
		// An unticked box stores null, which turns off deletion and unticks the box on the next
		// run.
		d_minRoomArea =
			!keepLargeRoomsCB.isSelected() ? null :
			(UnitDouble)minRoomAreaFld.getValue();
		
		TaskProgress progress = new TaskProgress();
		// Models are computed under read access only; an empty result ends the action before any
		// write or undo entry is made.
		Optional<Nullable<Map<SchematicRoom, Model>>> optNewRoomGeom = execLongReadTaskNoThrow(app, md, Intl.intl("Closing Gaps"), progress,
			() ->
			{
				Map<SchematicRoom, Model> result = new LinkedIdentityHashMap<>();
				for (SchematicRoom room : getValidRooms(md))
				{
					// Progress is checked before each room and once more after the loop.
					progress.check();
					Model model = room.getModel();
					Model newModel = closeGaps(model, d_gapTol.getValue(Geometry.LENGTH_UNIT));
					// closeGaps returns the same instance when it adds nothing, so this identity
					// test keeps only rooms that actually changed.
					if (newModel != model)
						result.put(room, newModel);
				}
				progress.check();
				return result;
			});
		
		if (optNewRoomGeom.isEmpty())
			return;

		Map<SchematicRoom, Model> newRoomGeom = optNewRoomGeom.get().val;
		
		// All edits below happen under the write lock and between Undo.begin and Undo.end, so they
		// undo as one step.
		try (EvdatorData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Close Gaps"));
			
			for (Map.Entry<SchematicRoom, Model> entry : newRoomGeom.entrySet())
			{
				SchematicRoom room = entry.getKey();
				Model newModel = entry.getValue();
				
				// The restore entry is recorded before setGeom so that undo brings back the old
				// geometry.
				Undo.insertUndoEntry_restore(md, room);
				room.setGeom(new SchematicModelGeom(newModel));
			}
			
			Set<SchematicRoom> toClean = new LinkedIdentityHashSet<>();
			// Maps each changed room to the rooms it became after separation; rooms needing
			// cleanup are collected through the callback.
			Map<SchematicRoom, List<SchematicRoom>> splitRooms = SeparateGeom.separate(md, newRoomGeom.keySet(), toClean::add);
			if (d_minRoomArea != null)
			{
				Set<SchematicRoom> toDelete = new LinkedIdentityHashSet<>();
				for (Map.Entry<SchematicRoom, List<SchematicRoom>> entry : splitRooms.entrySet())
				{
					// Only rooms that broke into several pieces are checked, so a room that stayed
					// whole is never deleted, however small it is.
					if (entry.getValue().size() > 1)
					{
						// The closed-in gaps separated the room into several components.
						for (SchematicRoom room : entry.getValue())
						{
							UnitDouble area = room.getArea();
							// Pieces at or below the limit are deleted: with the default 36 sq in,
							// a 36 sq in piece goes and a 37 sq in piece stays.
							if (area.compareTo(d_minRoomArea) <= 0)
							{
								toDelete.add(room);
							}
						}
					}
				}
				if (!toDelete.isEmpty())
				{
					// Deleted rooms are removed from the cleanup set so that cleanup only sees
					// rooms that still exist.
					toClean.removeAll(toDelete);
					
					Delete.deleteAll(md, toDelete);
				}
			}
			
			SchematicRoom.cleanup(md, toClean);

			Undo.end(md);
		}
	}
	
	/**
	 * Converts b into a's unit, multiplies the two values and labels the result with a's unit
	 * squared; for example, 6 in and 0.5 ft give 6 × 6 = 36 in².
	 */
	private static UnitDouble mulArea(UnitDouble a, UnitDouble b)
	{
		double av = a.getValueNoUnit();
		double bv = b.getValue(a.getUnit());
		double rv = av * bv;
		return new UnitDouble(rv, a.getUnit().multiply(a.getUnit()));
	}
	
	/**
	 * The default classifier treats group-1 edges as boundary and all others as internal, allows
	 * any edge to be split, and splits only at boundary edges.
	 */
	public static Model closeGaps(Model model, double epsilon)
	{
		return closeGaps(model, epsilon, new ModelConstrictor.IEdgeClassifier()
			{
				@Override public boolean isBoundary(Edge edge)
				{ return edge.partOfGroup(1); }
				
				@Override public boolean isInternal(Edge edge)
				{ return !edge.partOfGroup(1); }
				
				@Override public boolean canSplit(Edge edge)
				{ return true; }
				
				@Override public boolean isSplitTarget(Edge edge)
				{ return isBoundary(edge); }
			});
	}
	
	/**
	 * epsilon is in the model's length unit; zero or a negative value returns the model untouched.
	 */
	public static Model closeGaps(Model model, double epsilon, ModelConstrictor.IEdgeClassifier classifier)
	{
		// Adds boundary edges across constrictions narrower than epsilon;
		// the given model is only cloned if something changes.
		
		if (epsilon <= 0)
			return model;
		
		// Copy-on-write: the model is cloned only when the first edge is added, which lets callers
		// detect a change by identity.
		Model result = model;
		try
		{
			List<List<Point3d>> constEdges =
				ModelConstrictor.findConstrictionEdges(model, classifier, epsilon);
			
			// A polyline of n points becomes n−1 edges, so [a, b, c] gives a–b and b–c, and a list
			// with fewer than two points adds nothing.
			for (List<Point3d> constEdge : constEdges)
			{
				// Each result is a list of points that define a series of
				// connected edges; they might not actually exist in the model.
				// Split that down into independent edges.
				for (int m = 0; m < constEdge.size() - 1; m++)
				{
					// For each segment,
					Point3d p1 = constEdge.get(m);
					Point3d p2 = constEdge.get(m + 1);
					// Add new edge.
					if (result == model)
						result = model.clone();
					// New edges go into group 1, which the default classifier reads as boundary.
					result.addEdge(1, new LineSeg3D(p1, p2));
				}
			}
			
			return result;
		}
		catch (Throwable t)
		{
			// Bail and leave the model unchanged.
			t.printStackTrace();
			// Any failure, even after edges were added to the clone, discards the clone and
			// returns the original model.
			return model;
		}
	}
}
