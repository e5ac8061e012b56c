package evdator.gui.value;

import static evdator.Intl.intl;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.Objects;

import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import melvotra.gui.HTMLBtn;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

import evdator.EvdatorApp;
import evdator.data.value.Schedule;
import evdator.gui.UnitUpdator;
import evdator.unitsystem.UnitSystem;
import evdator.unitsystem.UnitUpdatableComponent;
import evdator.util.MerlinUtil;

/** A generic field for schedule values. Generally to be embedded in
 * a props panel **/
public class ScheduleField extends guiPanel implements UnitUpdatableComponent {
	private static final long serialVersionUID = 1L;

	/** Property change when the value changes **/
	public static final String VALUE = "value";
	
	/** Used to describe the parameter in prompts **/
	private final String d_propName;
	
	/** Display unit type **/
	private Unit d_unit;
	
	/** Unit source for number fields **/
	private final ScheduleUnitSource d_unitSource;
	
	/** The current value of this field. This may be null if not set. **/
	private Schedule d_currVal;
	
	/** Selection for whether this is a constant or scheduled value **/
	private final guiComboBox<RequireEntries> d_modeCB;
	
	/** Field for constant values **/
	private final ValueField<UnitDouble> d_constFld;
	
	/** Field for scheduled values **/
	private final HTMLBtn d_scheduleBtn;
	
	// Whether the schedule type may have entries
	private enum RequireEntries {
		NO_ENTRIES("Constant"),
		ENTRIES("Schedule");
	
		public final String name;
		
		private RequireEntries(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
		
	/** Construct
	 * @param propName Description of the property being displayed, used in the editor dialog title
	 */
	public ScheduleField(String propName, int unit) {
		d_propName = propName;
		// unit is an index into the app's unit system, not a unit itself.
		d_unit = EvdatorApp.getApp().getUnitSystem().getUnit(unit);
		
		d_unitSource = new ScheduleUnitSource(this);
		
		// set up fields for the panel		
		d_constFld = ValueFields.udFld(d_unitSource);
		// A commit becomes a constant schedule, even when a schedule was shown before. No event
		// fires if the value is unchanged.
		d_constFld.addValueListener(ValueField.VAL_COMMIT, e -> {
			var newVal = Schedule.newConstant((UnitDouble)d_constFld.getValue());
			if (!Objects.equals(d_currVal, newVal)) {
				var oldVal = d_currVal;
				d_currVal = newVal;
				
				firePropertyChange(VALUE, oldVal, newVal);
				sync();
			}
		});
		
		d_scheduleBtn = new HTMLBtn("");
		d_scheduleBtn.addActionListener(e -> {
			// editor for the schedule data
			var editorPnl = new ScheduleEditorPnl(UnitSystem.getType(UnitSystem.TIME, true), ValueFields.udFld(d_unitSource));
			editorPnl.load(d_currVal);
			
			// create a modal dialog
			Window parent = SwingUtilities.getWindowAncestor(this);
			var title = String.format(intl("Edit %s"), propName);
			var dlg = new guiDialog(parent, title, guiDialog.OK | guiDialog.CANCEL);
			
			guiPanel c = dlg.getDialogPane();
			c.setLayout(new BorderLayout());
			c.add(editorPnl, BorderLayout.CENTER);
			
			// run this dialog as modal
			if (dlg.doModal() == guiDialog.OK && dlg.isModified()) {
				var newVal = editorPnl.save();
				
				// save() returns null when no initial value was entered; the current value is then
				// kept.
				if (newVal != null && !Objects.equals(d_currVal, newVal)) {
					var oldVal = d_currVal;
					d_currVal = newVal;
					
					firePropertyChange(VALUE, oldVal, newVal);
					sync();
				}
			}
		});
		
		d_modeCB = new guiComboBox<>(RequireEntries.values());
		d_modeCB.addActionListener(e -> {
			// No selection, as when the value varies, shows the constant field.
			switch ((RequireEntries)d_modeCB.getSelectedItem()) {
			case null:
			case NO_ENTRIES:
				d_constFld.setVisible(true);
				d_scheduleBtn.setVisible(false);
				
				// change the schedule if currently schedule
				if (d_currVal != null && d_currVal.type.hasEntries) {
					var oldVal = d_currVal;
					d_currVal = Schedule.newConstant(oldVal.initVal);
					
					firePropertyChange(VALUE, oldVal, d_currVal);
					sync();
				}
				break;
			case ENTRIES:
				d_constFld.setVisible(false);
				d_scheduleBtn.setVisible(true);

				// change the schedule if currently constant
				if (d_currVal != null && !d_currVal.type.hasEntries) {
					var oldVal = d_currVal;
					d_currVal = Schedule.newRectangular(oldVal.initVal, new Schedule.Entry[0]);
					
					firePropertyChange(VALUE, oldVal, d_currVal);
					sync();
				}
				break;
			}
		});
		// d_currVal is still null here, so this only sets which field is visible.
		d_modeCB.setSelectedItem(RequireEntries.NO_ENTRIES);
		
		// GUI layout with mig
		setLayout(new MigLayout("insets 0"));

		add(d_modeCB);
		// hidemode 1 gives the hidden one of the two fields zero size, so both appear to share one
		// slot.
		add(d_constFld, "hidemode 1, wmin 90");
		add(d_scheduleBtn, "hidemode 1, wmin 90");
		
		// Initialize the value display
		sync();
		
		// update unit types automatically
		UnitUpdator.addComp(this);
	}
	
	/** @inheritDoc */
	@Override
	public void update(Unit newUnit) {
		// verify unit altered
		if (d_unit != newUnit) {
			// Units are compared by identity. setChanged notifies observers of d_unitSource so
			// that fields reformat in the new unit.
			d_unit = newUnit;
			d_unitSource.setChanged();
			
			// change the value boxes
			sync();
		}
	}
	
	/** @inheritDoc */
	@Override
	public Unit getDisplayUnit() {
		return d_unit;
	}
	
	/** Property name, used in prompts **/
	public String getPropName() {
		return d_propName;
	}
	
	/** Set the value of this field and update the display */
	public void setValue(Schedule value) {
		// it is fine if the value is null; then it has just not been set
		d_currVal = value;
		sync();
	}

	/** Get the current value of this field. This value is null if
	 * the value has not been set (displayed as varying)
	 */
	public Schedule getValue() {
		return d_currVal;
	}
	
	// Get a description for a schedule object
	private String describe(Schedule schedule) {
		// The switch expression has no default, so each new ScheduleType needs a case here.
		return switch (schedule.type) {
		case CONSTANT    -> String.format(intl("Always %s"), Global.format(schedule.getInitialValue()));
		case RECTANGULAR -> String.format(intl("t(0) = %s, ..."), MerlinUtil.format(schedule.getInitialValue(), d_unit));
		case TRAPEZOIDAL -> String.format(intl("t(0) = %s -> ..."), MerlinUtil.format(schedule.getInitialValue(), d_unit));
		};
	}
	
	// Sync the values in the GUI to the data stored in the
	// field
	private void sync() {
		if (d_currVal != null) {			
			d_scheduleBtn.setText(describe(d_currVal));
			d_modeCB.setSelectedItem(d_currVal.type.hasEntries ? RequireEntries.ENTRIES : RequireEntries.NO_ENTRIES);
			d_constFld.setValue(d_currVal.initVal);
		} else {
			// The angle brackets are written as HTML entities because the text goes to an HTMLBtn.
			d_scheduleBtn.setText("&lt;"+intl("varies")+"&gt;");
			// Null selects no mode; the mode listener treats this as constant.
			d_modeCB.setSelectedItem(null);
			d_constFld.setValue(null);
		}
	}
	
	/** Simple unit source class for the schedule editor **/
	private static class ScheduleUnitSource implements IUnitSrc {
		private final ObservableProxy d_observable;
		
		private final ScheduleField d_scheduleField;
		
		public ScheduleUnitSource(ScheduleField field) {
			d_observable = new ObservableProxy(this);
			d_scheduleField = field;
		}
		
		/** @inheritDoc */
		@Override
		public Unit getUnit() {
			// The unit is read from the field on every call, so it follows update() without a
			// copy.
			return d_scheduleField.getDisplayUnit();
		}

		/** Add an observer for unit changes **/
		public void addObserver(IObserver observer, boolean weakRef) {
			d_observable.addObserver(observer, weakRef);
		}

		/** Remove an observer for unit changes **/
		public void deleteObserver(IObserver observer) {			
			d_observable.deleteObserver(observer);
		}

		/** Mark the unit as dirty to update everything **/
		public void setChanged() {
			d_observable.setChanged(true);
		}

	}
}
