/*
 * Collects the settings for a new elevator: a name, a nominal load in persons, a base room, a
 * travel direction vector, bottom and top floor bounds, timing values, a call distance and a
 * double-deck flag. The constructor builds the fields and lays them out in rows. It then calls
 * init, which clears the floor bounds and seeds timing and call distance from defaults. A caller
 * may then call load to set the name and base room, from which floor bounds and nominal load are
 * inferred. validateData gates acceptance, the getters read the fields back, and TimingPnl turns
 * its fields into an ITimingModel.
 */
package evdator.gui;

import java.awt.Component;
import java.awt.Window;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.elevators.Elevator;
import evdator.data.schematics.elevators.ElevatorRoom;
import evdator.data.schematics.elevators.ElevatorUtil;
import evdator.data.schematics.elevators.ITimingModel;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.Geometry;
import evdator.unitsystem.SIUS;
import evdator.unitsystem.UnitSystem;

public class NewElevatorDlg extends guiDialog {
	private static final long serialVersionUID = 2901230551278915163L;
	
	public NewElevatorDlg(Window owner, final EvdatorData md) {
		super(owner, Intl.intl("New Elevator"), guiDialog.OK | guiDialog.CANCEL);
		
		// Rooms that are already ElevatorRoom instances are left out of the room choices, so a new
		// elevator is never based on an existing elevator's room.
		Predicate<SchematicRoom> roomFilter = new Predicate<SchematicRoom>() {
			@Override
			public boolean test(SchematicRoom o) {
				return !(o instanceof ElevatorRoom);
			}
		};
		
		d_roomCB = new MerlinComboBox<SchematicRoom>(md, SchematicRoom.class, 
					roomFilter, new SchematicRoom[0])
				{
					private static final long serialVersionUID = 2755109651234524097L;
					
					// Prefixes each room with the name of its floor, as floor->name, so rooms with
					// the same name on different floors can be told apart.
					@Override
					protected String getName(EvdatorData md, Object o) {
						if(o instanceof SchematicRoom) {
							Floor floor = ElevatorUtil.getFloor(md, (SchematicRoom)o);
							return floor.getName() + "->" + super.getName(md, o);
						} else
							return super.getName(md, o);
					}
				};
		
		d_x = new guiDoubleField(0.0);
		d_y = new guiDoubleField(0.0);
		// The default direction (0,0,1) points along Z, the axis floor heights are measured on,
		// and it passes the non-zero check in validateData.
		d_z = new guiDoubleField(1.0);
		d_x.setColumns(7);
		d_y.setColumns(7);
		d_z.setColumns(7);
		
		d_nominalLoad = new guiUnitDoubleField(SIUS.unit(UnitSystem.PERSONS));
		
		d_topFloorCB = new BasicFloorComboBox(md, Intl.intl("[highest]"));
		d_bottomFloorCB = new BasicFloorComboBox(md, Intl.intl("[lowest]"));
		
		d_timingPnl = new TimingPnl();
		
		d_callDistance = new MerlinUDF(UnitSystem.LENGTH, DoubleVR.above(0.0, true));
		d_doubleDeck = new guiCheckBox(Intl.intl("Double-Deck"), false);
		
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(new Object[] { Intl.intl("Name:"), d_name, 1.0, 0 });
		gb.addRow(new Object[] { Intl.intl("Nominal Load:"), d_nominalLoad, 0 });
		
		gb.addRow(new Object[] { Intl.intl("Elevator Geometry:"), d_roomCB, 0 });
		gb.addRow(new Object[] { Intl.intl("Travel Direction:"), Intl.intl("X:"), d_x, Intl.intl("Y:"), d_y, Intl.intl("Z:"), d_z });
		
		gb.addFilledRow(new TitleSeparator(Intl.intl("Elevator Bounds")));
		gb.indent();
		gb.addRow(new Object[] { Intl.intl("Bottom Floor:"), d_bottomFloorCB, 0 });
		gb.addRow(new Object[] { Intl.intl("Top Floor:"), d_topFloorCB, 0 });
		gb.unindent();
		
		gb.addFilledRow(new TitleSeparator(Intl.intl("Elevator Timing")));
		gb.indent();
		// The timing panel adds its rows straight into this dialog's grid instead of being added
		// as one component, so its labels line up with the other rows.
		d_timingPnl.addToLayout(gb);
		gb.addRow(new Object[] { Intl.intl("Call Distance:"), d_callDistance, 0 });
		gb.unindent();
		
		gb.addFilledRow(new TitleSeparator(Intl.intl("Elevator Type")));
		gb.addIdentRow(new Object[] { d_doubleDeck, 1.0, 0 });
		
		gb.finalizeRows();
		
		// init runs last because it sets values on the fields created above.
		init(md);
	}
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if(!super.validateData(showWarn, allowModify))
			return false;
		
		SchematicRoom selRoom = (SchematicRoom)d_roomCB.getSelectedItem();
		
		// A base room without doors is rejected, since nothing would connect the elevator to the
		// floors.
		if(selRoom.getDoors().isEmpty()) {
			if(showWarn) {
				String msg = Intl.intl("The base room must contain doors that will connect with each floor.");
				showInvalidEntryMessage(this, msg);
			}
			return false;
		}
		
		UnitDouble bottom = getLoc(d_bottomFloorCB);
		UnitDouble top = getLoc(d_topFloorCB);
		
		// Checked only when both bounds are set; equal heights also fail, e.g. bottom at 3 m and
		// top at 3 m gives compareTo 0.
		if(bottom != null && top != null && bottom.compareTo(top) >= 0) {
			if(showWarn) {
				String msg = Intl.intl("The top floor must be above the bottom floor.");
				showInvalidEntryMessage(this, msg);
			}
			return false;
		}
		
		// A chosen floor with no deep members is rejected; an unset bound passes, see
		// isSelFloorEmpty.
		if(isSelFloorEmpty(d_bottomFloorCB)) {
			if(showWarn) {
				String msg = Intl.intl("The bottom floor must not be empty.");
				showInvalidEntryMessage(this, msg);
			}
			return false;
		}
		
		if(isSelFloorEmpty(d_topFloorCB)) {
			if(showWarn) {
				String msg = Intl.intl("The top floor must not be empty.");
				showInvalidEntryMessage(this, msg);
			}
			return false;
		}
		
		// All three components at zero is rejected because getTravelDir normalizes this vector and
		// needs a non-zero length.
		if(((Double)d_x.getValue()).doubleValue() == 0.0 &&
		   ((Double)d_y.getValue()).doubleValue() == 0.0 &&
		   ((Double)d_z.getValue()).doubleValue() == 0.0) {
			if(showWarn) {
				String msg = Intl.intl("The travel direction must be non-zero.");
				showInvalidEntryMessage(this, msg);
			}
			return false;
		}
		
		return true;
	}
	/**
	 * A null selection counts as not empty, so the unset bounds left by init pass this check.
	 */
	private boolean isSelFloorEmpty(MerlinComboBox<Floor> floorcb) {
		Floor selFloor = (Floor) floorcb.getSelectedItem();
		return (selFloor != null && selFloor.getDeepMembers().isEmpty());
	}
	
	/**
	 * Gives the working Z of the selected floor, or null when no floor is chosen; validateData and
	 * load both treat null as an open bound.
	 */
	private UnitDouble getLoc(MerlinComboBox<Floor> floorcb) {
		Floor floor = (Floor) floorcb.getSelectedItem();
		return (floor != null ? floor.getWorkingZ() : null);
	}
	
	/**
	 * Clears both floor bounds, then loads the default timing model and the default call distance.
	 */
	private void init(EvdatorData md) {
		d_bottomFloorCB.setSelectedItem(null);
		d_topFloorCB.setSelectedItem(null);
		
		d_timingPnl.load(ITimingModel.DEF_MODEL);
		
		// Start from a copy of the default elevator call distance.
		setCallDistance(new UnitDouble(
				Elevator.DEFAULT_ELEVATOR_CALL_DIST.getRawValue(), 
				Elevator.DEFAULT_ELEVATOR_CALL_DIST.getUnit()));
	}
	
	/**
	 * baseRoom must be non-null, since its floor and area are read below.
	 */
	public void load(EvdatorData md, String name, SchematicRoom baseRoom) {
		d_name.setText(name);
		d_roomCB.setSelectedItem(baseRoom);
		
		// Try to infer a good bottom/top floor settings
		Floor dischargeFloor = ElevatorUtil.getFloor(md, baseRoom);
		UnitDouble discharge = dischargeFloor.getWorkingZ();
		UnitDouble top = getLoc(d_topFloorCB);
		UnitDouble bottom = getLoc(d_bottomFloorCB);

		// A bound moves only when it is set: with top at 10 m and the base room's floor at 15 m,
		// top becomes that floor; a null bound stays null.
		if(top != null && discharge.compareTo(top) > 0)
			d_topFloorCB.setSelectedItem(dischargeFloor);
		if(bottom != null && discharge.compareTo(bottom) < 0)
			d_bottomFloorCB.setSelectedItem(dischargeFloor);
		
		// Try to infer a good nominal load
		UnitDouble elevArea = baseRoom.getArea();
		double rawDefNomLoad = Elevator.getNominalLoad(elevArea, 1);
		// e.g. 7.456 gives round(745.6) = 746, 746 / 100.0 = 7.46, and the int cast then yields 7,
		// so the stored load is a whole number of persons.
		double adjDefNomLoad = (int) (Math.round(rawDefNomLoad*100)/100.0);
		UnitDouble nomLoad = new UnitDouble(adjDefNomLoad, SIUS.unit(UnitSystem.PERSONS));
		setNominalLoad(nomLoad);
	}
	
	private final guiTextField d_name = new guiTextField(Intl.intl("Elevator"));
	private final MerlinComboBox<SchematicRoom> d_roomCB;
	
	private final guiDoubleField d_x, d_y, d_z;
	private final guiUnitDoubleField d_nominalLoad;
	private final guiUnitDoubleField d_callDistance;
	
	private final MerlinComboBox<Floor> d_topFloorCB;
	private final MerlinComboBox<Floor> d_bottomFloorCB;
	
	private final TimingPnl d_timingPnl;
	private final guiCheckBox d_doubleDeck;
	
	/**
	 * Edits timing as either an acceleration model or a constant-velocity model; the acceleration
	 * checkbox picks which one save builds. It can lay out its rows in its own grid or add them to
	 * another dialog's grid.
	 */
	public static class TimingPnl extends guiPanel {
		private static final long serialVersionUID = -4081032343494838159L;
		
		public TimingPnl() {
			LinkStatus.link(d_accelCB, new Component[] { d_accel });
			GridBagHelper gb = new GridBagHelper(this);
			// Used on its own, the panel lays out its own rows; NewElevatorDlg instead calls
			// addToLayout with its own helper.
			addToLayout(gb);
			gb.finalizeRows();
		}
		
		public void addToLayout(GridBagHelper gb) {
			gb.addRow(new Object[] { d_accelCB, d_accel, 0 });
			gb.addRow(new Object[] { Intl.intl("Max Velocity:"), d_vel, 0 });
			gb.addRow(new Object[] { Intl.intl("Open+Close Time:"), d_openCloseTime, 0 });
		}
	
		/**
		 * Door timing is shown as one open+close sum, e.g. 2 s open and 3 s close shows 5 s. A
		 * model that is neither AccelModel nor VelModel leaves the checkbox and velocity
		 * unchanged.
		 */
		public void load(ITimingModel model) {
			if(model instanceof ITimingModel.AModel) {
				ITimingModel.AModel am = (ITimingModel.AModel) model;
				d_openCloseTime.setValue(new UnitDouble(am.openDoorTime + am.closeDoorTime, SI.SECOND));
			}
			if(model instanceof ITimingModel.AccelModel) {
				ITimingModel.AccelModel accelModel = (ITimingModel.AccelModel) model;
				d_accelCB.setSelected(true);
				d_accel.setValue(new UnitDouble(accelModel.accel, Geometry.ACCEL_UNIT));
				d_vel.setValue(new UnitDouble(accelModel.maxVel, Geometry.VEL_UNIT));
			} else if(model instanceof ITimingModel.VelModel) {
				ITimingModel.VelModel vm = (ITimingModel.VelModel) model;
				d_accelCB.setSelected(false);
				d_vel.setValue(new UnitDouble(vm.vel, Geometry.VEL_UNIT));
			} 
		}
		
		/**
		 * Splits the open+close time evenly, e.g. 5 s gives 2.5 s open and 2.5 s close, so an
		 * uneven split loaded earlier is not kept.
		 */
		public ITimingModel save() {
			double openClose = ((UnitDouble) d_openCloseTime.getValue()).getValue(SI.SECOND);
			if(d_accelCB.isSelected()) {
				return new ITimingModel.AccelModel(
						((UnitDouble) d_accel.getValue()).getValue(Geometry.ACCEL_UNIT),
						((UnitDouble) d_vel.getValue()).getValue(Geometry.VEL_UNIT),
						openClose*0.5, openClose*0.5);
			} else {
				return new ITimingModel.VelModel(
						((UnitDouble) d_vel.getValue()).getValue(Geometry.VEL_UNIT),
						openClose*0.5, openClose*0.5);
			}
		}
		
		private final guiCheckBox d_accelCB = new guiCheckBox(Intl.intl("Acceleration:"));
		private final MerlinUDF d_accel = new MerlinUDF(UnitSystem.ACCEL, DoubleVR.above(0.0, false));
		private final MerlinUDF d_vel = new MerlinUDF(UnitSystem.VELOCITY, DoubleVR.above(0.0, false));
		private final MerlinUDF d_openCloseTime = new MerlinUDF(UnitSystem.TIME, DoubleVR.above(0.0, true));
	}
	
	/**
	 * Index 0 holds the bottom floor and index 1 the top; either can be null when not set.
	 */
	public Floor[] getFloorBounds() {
		return new Floor[] { 
			(Floor) d_bottomFloorCB.getSelectedItem(),
			(Floor) d_topFloorCB.getSelectedItem()
		};
	}
	
	public SchematicRoom getBaseRoom() {
		return (SchematicRoom) d_roomCB.getSelectedItem();
	}
	
	public ITimingModel getTimingModel() {
		return d_timingPnl.save();
	}
	
	/**
	 * Overrides the component name with the text typed into the name field.
	 */
	@Override
	public String getName() {
		return d_name.getText();
	}
	
	/**
	 * Returns a unit vector, e.g. (0,3,4) becomes (0,0.6,0.8); validateData's non-zero check keeps
	 * the length above zero.
	 */
	public Vector3d getTravelDir() {
		Vector3d dir = new Vector3d(
			((Double)d_x.getValue()).doubleValue(),
			((Double)d_y.getValue()).doubleValue(),
			((Double)d_z.getValue()).doubleValue()
		);
		dir.normalize();
		return dir;
	}
	
	public UnitDouble getNominalLoad() {
		return (UnitDouble) d_nominalLoad.getValue();
	}
	public void setNominalLoad(UnitDouble nominalLoad) {
		d_nominalLoad.setValue(nominalLoad);
	}
	public UnitDouble getCallDistance() {
		return (UnitDouble) d_callDistance.getValue();
	}
	public void setCallDistance(UnitDouble callDistance) {
		d_callDistance.setValue(callDistance);
	}
	public boolean isDoubleDeck() {
		return d_doubleDeck.isSelected();
	}
}
