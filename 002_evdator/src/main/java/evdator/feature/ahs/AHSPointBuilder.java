package evdator.feature.ahs;

import java.awt.Component;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IPropertySet;
import melvotra.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.ahssimple.SimpleAHSRoot;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.util.MerlinProps;

/**
 * Allows construction of a {@link AHSPoint}.
 */
public class AHSPointBuilder extends MerlinProps implements IEventObserver {
	/**
	 * Fired through firePropChanged after every create call so listeners can react to completion.
	 */
	public static final Object COMPLETED = new Object();
	
	public static final Object[] VALID_PROPS = new Object[] {
		AHSPoint.ROOM,
		AHSPoint.AHS
	};
	
	
	/**
	 * The single point under construction; create and the preview both clone it, so later edits
	 * never touch built points.
	 */
	private final AHSPoint ahsPoint = new AHSPoint("");
	
	public AHSPointBuilder() {
		EvdatorApp.getAppData().getEvents().addObserver(this);
	}
	
	private SimpleAHS getDefaultSystem() {
		EvdatorData vd = EvdatorApp.getAppData();
		SimpleAHSRoot ahsRoot = (SimpleAHSRoot)vd.getComponentData("SimpleAHS.data");
		return ahsRoot != null ? ahsRoot.getDefault() : null;
	}
	
	@Override
	public void update(Events events) {
		//Monitor for deleted systems and replace the system on the AHS point being built with the
		//default if the system is removed
		IEventRecord<SimpleAHS> rec = events.getEvents(SimpleAHS.class);
		// A removed system is replaced by the default, and when systems are added while none is
		// set, the default is picked. Either way the result can be null when there is no SimpleAHS
		// root.
		if (rec.getRemovedObjs().contains(ahsPoint.get(AHSPoint.AHS))) {
			ahsPoint.set(AHSPoint.AHS, getDefaultSystem());
		} else if (!rec.getAddedObjs().isEmpty() && ahsPoint.get(AHSPoint.AHS) == null) {
			ahsPoint.set(AHSPoint.AHS, getDefaultSystem());
		}
	}
	
	public AHSPoint getAhsPoint() { return ahsPoint; }
	
	@Override
	public <T> void set(IPropertySet.Prop<T> prop, T val) {
		// If the lock cannot be taken the value is dropped, not queued.
		if (!lock()) return;
		try {
			ahsPoint.set((TypedProp<T>)prop, val);
			firePropChanged(prop);
		} finally {
			release();
		}
	}
	
	@Override
	public <T> T get(IPropertySet.Prop<T> prop) {
		if (!(prop instanceof TypedProp)) return null;
		if (AHSPoint.PROP_TYPES.has((TypedProp<?>)prop)) {
			return ahsPoint.get((TypedProp<T>)prop);
		} else {
			return super.get(prop);
		}
	}
	
	public void setLocation(ISchematicRoom room, Vector3d normal, Point3d location) {
		// Pausing batches the three changes into one round of notifications.
		pause();
		set(AHSPoint.ROOM, room);
		set(AHSPoint.LOCATION, location);
		set(AHSPoint.ROOM_NORMAL, normal);
		resume();
	}
	
	public boolean isValid() { return get(AHSPoint.ROOM) != null && get(AHSPoint.AHS) != null; }
	
	/**
	 * Resets the builder to a state ready to build another point.
	 */
	public void reset() {
		pause();
		set(AHSPoint.ROOM, AHSPoint.ROOM.defVal);
		set(AHSPoint.LOCATION, AHSPoint.LOCATION.defVal);
		set(AHSPoint.ROOM_NORMAL, AHSPoint.ROOM_NORMAL.defVal);
		resume();
	}
	
	/**
	 * Cancels the current work on this builder.  Tasks are identical to {@link #reset()}.
	 */
	public void cancel() { reset(); }
	
	/**
	 * Constructs the {@link AMerlinOp} to construct and add the zone point object by the user using this builder.
	 * @param c The component where the operation is initiated for display purposes
	 */
	public void create(Component c) {
		// Needs both a room and a system; otherwise nothing is created and COMPLETED is not fired.
		if (!isValid()) return;
		
		AHSPoint ahs = getAhsPoint().clone();
		
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				
				AHSRoot ahsRoot = (AHSRoot)md.getComponentData("AHS.data");
				//Can't process the point if there is no AHS data root
				if (ahsRoot == null) return;
				
				try (EvdatorData.WriteLock l = md.lockWrite()) {
					Undo.begin(Intl.intl("New AHS Zone Point"));
					
					// An empty name is replaced by the next name the root generates for this
					// point's type.
					String nextName = ahs.getName().isEmpty() ? ahsRoot.nextName(ahs.get(AHSPoint.TYPES)) : ahs.getName();
					ahs.setName(nextName);
					
					// Appended after the current members.
					AddObject.add(md, ahsRoot, ahsRoot.getMembers().size(), ahs);
					
					Undo.end(md);
				}
			}
		};
		UIHook.run(c, "AHSBuilder.create", op, UIHook.NO_WAIT_CURSOR);
		// Fired once the op is handed off, even if the op later finds no AHS root and adds
		// nothing.
		firePropChanged(COMPLETED);
	}
	
	
	public static class Display extends APropsDisplay<AHSPointBuilder> {
		
		public Display(ModelView mv) { super(mv); }
		
		@Override
		protected IMerlinGeomSrc constructGeom(AHSPointBuilder props) {
			if (!props.isValid()) return null;
			
			AHSPoint ahs = props.getAhsPoint().clone();
			// The preview copy is unnamed and forced visible.
			ahs.setName("");
			ahs.setVisible(true);
			
			return ahs;
		}
		
		@Override
		protected Object[] getInterestingChanges() {
			return new Object[] {
				AHSPoint.LOCATION,
				AHSPoint.ROOM_NORMAL
			};
		}
		
	}
}
