/*
 * Links Swing controls to one property of the currently bound elements, so each control both shows
 * and edits that property. A connection is bound to a collection of elements and loads the
 * property into its control later on the Swing event thread. Edits reach onControlChanged through
 * item, focus, action, Enter-key or observer events, and when live they are committed back as a
 * single undo step with data updates paused. A one-permit semaphore, which may be shared with the
 * control, guards every reload and commit. Whichever of the two takes the permit first runs, and
 * the other returns at once instead of waiting. The concrete connections cover text, names,
 * combos, numbers, unit values, booleans, visibility, materials, colors, value editors, variants
 * and schedules.
 */
package evdator.mv.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.Unit;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.Application;
import melvotra.gui.HTMLBtn;
import melvotra.gui.IListenerStripper;
import melvotra.gui.Modifiable;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextArea;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiValueField;
import melvotra.gui.value.IValEditor;
import melvotra.scene3d.geom.IMaterial;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.RenameAction;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.Visibility;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.INamed;
import evdator.data.ImportedGeom;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.schematics.elevators.Elevator;
import evdator.data.value.IFunction1d;
import evdator.data.value.IVariant;
import evdator.data.value.Schedule;
import evdator.geom.GeomUtil;
import evdator.gui.MaterialBtn;
import evdator.gui.MerlinComboBox;
import evdator.gui.guiUtil;
import evdator.gui.value.IVariantEditor;
import evdator.gui.value.ScheduleField;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinUtil;

/**
 * Holder for the connection types and the shared setPropRecursive helpers; it keeps no state of
 * its own.
 */
@SuppressWarnings("MagicConstant")
public class PropConnections {

	/**
	 * Hook from the GUI to the underlying data.
	 */
	public interface IPropConnection extends IEventObserver {
		/**
		 * Attaches the elements whose property the control shows and edits.
		 */
		void bind(Collection<ICompElement> objs);

		/**
		 * In APropConnection this leaves an empty list, so later updates and commits return early
		 * and touch nothing.
		 */
		void release();

		/**
		 * Commit anything in the GUI field to the data.
		 */
		void commit();
	}

	/**
	 * Routes item changes, permanent focus loss and action events into one onControlChanged call;
	 * the key callbacks do nothing here.
	 */
	public static abstract class APropEditorListener implements ItemListener, FocusListener, KeyListener, ActionListener,
			IEventObserver {
		public abstract void onControlChanged();

		@Override
		public void itemStateChanged(ItemEvent e) {
			onControlChanged();
		}

		@Override
		public void focusGained(FocusEvent e) {
		}

		@Override
		public void focusLost(FocusEvent e) {
			// Temporary focus loss, as when another window or popup takes focus briefly, is
			// ignored, so the value is taken only when focus really leaves the control.
			if (!e.isTemporary())
				onControlChanged();
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			onControlChanged();
		}
	}

	/**
	 * Base for linking a GUI control to any property of a selection of objects.
	 */
	public static abstract class APropConnection<T extends JComponent> extends APropEditorListener implements IPropConnection {
		protected T d_control;
		protected Collection<ICompElement> d_data; // NOT a copy of the actual selection.
		private final Action d_listenerAction;
		/**
		 * Holds one permit, taken around each reload and commit. It can be replaced by a lock
		 * shared with the control, as ComboPropConn does for a MerlinComboBox.
		 */
		protected Semaphore d_lock;

		protected boolean d_live; // If true, editing a field will immediately save the new data.

		protected APropConnection(T control) {
			d_control = control;
			d_live = true;
			d_lock = new Semaphore(1);
			d_listenerAction = new AbstractAction() {
				private static final long serialVersionUID = 3563125676559170424L;

				@Override
				public void actionPerformed(ActionEvent evt) {
					onControlChanged();
				}
			};

			// Enter in the focused control runs onControlChanged, so a live connection commits
			// without the user leaving the field.
			KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
			d_control.getInputMap().put(enter, "enter");
			d_control.getActionMap().put("enter", d_listenerAction);
		}

		public T getControl() {
			return d_control;
		}

		/**
		 * Once a semaphore is shared, a hold by either side blocks this connection's reloads and
		 * commits as well as combo selection handling.
		 */
		public void setUpdateLock(Semaphore lock) {
			d_lock = lock;
		}

		public Semaphore getUpdateLock() {
			return d_lock;
		}

		/**
		 * True while anyone holds the single permit, for example during a reload or commit by this
		 * connection or by the component sharing the lock.
		 */
		protected boolean isLocked() {
			return d_lock.availablePermits() == 0;
		}

		public Collection<ICompElement> getObjs() {
			return d_data;
		}

		protected boolean isDataEmpty() {
			return d_data == null || d_data.isEmpty();
		}

		/**
		 * Controls that do not implement Modifiable count as always modified, so commit never
		 * skips them. The check is made on the bound control, not on the argument.
		 */
		protected boolean isModified(T comp) {
			return !(d_control instanceof Modifiable) || ((Modifiable) d_control).isModified();
		}

		protected void setModified(T comp, boolean modified) {
			if (comp instanceof Modifiable) {
				((Modifiable) comp).setModified(modified);
			}
		}

		@Override
		public void update(Events events) {
			// A try-lock, not a blocking acquire: if a commit or reload holds the permit, this
			// event is dropped, so notifications raised while writing do not reload the control in
			// the middle of a commit.
			if (!d_lock.tryAcquire())
				return;

			try {
				if (isDataEmpty())
					return;

				initFromProp();
			} finally {
				d_lock.release();
			}
		}

		@Override
		public void keyPressed(KeyEvent evt) {
		}

		/**
		 * If true, editing a field will immediately save the new data.
		 */
		public void setLive(boolean live) {
			d_live = live;
		}

		public boolean isLive() {
			return d_live;
		}

		/**
		 * With live off, edits stay in the control until the owner calls commit itself.
		 */
		@Override
		public void onControlChanged() {
			if (d_live)
				commit();
		}

		@Override
		public void release() {
			// An empty list rather than null; isDataEmpty treats both alike, so every later update
			// and commit stops at that check.
			d_data = Collections.EMPTY_LIST;
		}

		@Override
		public void bind(Collection<ICompElement> objs) {
			// Keeps the caller's collection itself, so later reloads and commits see whatever it
			// holds at that time.
			d_data = objs;

			// Same guarded load as update. It is queued with invokeLater, so it runs on the event
			// thread after events already pending, and it is dropped if the permit is taken then.
			Runnable r = () -> {
				if (!d_lock.tryAcquire())
					return;

				try {
					if (isDataEmpty())
						return;

					initFromProp();
				} finally {
					d_lock.release();
				}
			};

			SwingUtilities.invokeLater(r);
		}


		protected abstract void initFromProp();

	}


	/**
	 * Link to a a single property where the control is an editor for just that property.
	 */
	public static abstract class ASinglePropConnection<T extends JComponent> extends APropConnection<T> {
		private final Object d_prop;

		public ASinglePropConnection(Object prop, T control) {
			super(control);
			d_prop = prop;
		}

		@Override
		public void commit() {
			// Order matters: try the lock, skip when nothing is bound or the control is
			// unmodified, write, and only then clear the modified flag, so a skipped or early
			// return leaves the edit marked pending.
			if (!d_lock.tryAcquire()) return;
			try {
				if (isDataEmpty())
					return;

				if (!isModified(d_control))
					return;

				EvdatorData md = EvdatorApp.getApp().getData();
				// Data updates are paused for the whole write and resumed before the flag is
				// cleared, with the permit still held.
				md.pauseUpdates();
				setProp(d_prop, d_data, d_control);
				md.resumeUpdates();
				setModified(d_control, false);
			} finally {
				d_lock.release();
			}
		}

		@Override
		protected void initFromProp() {
			initFromProp(d_prop, d_data, d_control);
		}

		public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T comp);

		public abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T comp);
	}

	/**
	 * Link to several properties edited by a single control.
	 */
	public static abstract class AMultiPropConnection<T extends JComponent> extends APropConnection<T> {
		/**
		 * Passed unchanged to setProps and initFromProp; this class does not read it.
		 */
		private final Collection<Object> d_props;

		public AMultiPropConnection(Collection<Object> props, T control) {
			super(control);
			d_props = props;
		}

		@Override
		public void commit() {
			if (!d_lock.tryAcquire()) return;
			try {
				if (isDataEmpty())
					return;

				if (!isModified(d_control))
					return;

				EvdatorData md = EvdatorApp.getApp().getData();
				md.pauseUpdates();
				setProps(d_props, d_data, d_control);
				md.resumeUpdates();
				setModified(d_control, false);
			} finally {
				d_lock.release();
			}
		}

		@Override
		protected void initFromProp() {
			initFromProp(d_props, d_data, d_control);
		}

		public abstract void setProps(Collection<Object> props, Collection<? extends ICompElement> objs, T comp);

		public abstract void initFromProp(Collection<Object> props, Collection<? extends ICompElement> objs, T comp);
	}


	/**
	 * Edits a string property in a text area. It commits on permanent focus loss and on Enter
	 * through the base class.
	 */
	public static class StringPropConnection extends ASinglePropConnection<guiTextArea> {
		public StringPropConnection(Object prop, guiTextArea control) {
			super(prop, control);

			control.addFocusListener(this);
			control.addKeyListener(this);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiTextArea comp) {
			// Any result that is not a String, including null, leaves the area empty rather than
			// showing a value.
			Object val = Composite.getProperty(prop, objs);
			if (val instanceof String) {
				String s = (String) val;
				comp.setValue(s);
				// Moving the caret to 0 makes long text show from its start instead of its end.
				comp.setCaretPosition(0);
			} else {
				comp.setText("");
			}
			comp.setModified(false);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiTextArea comp) {
			// An empty area is never written, so clearing the text does not blank the property.
			// The text is selected again either way.
			if (!comp.getText().isEmpty() && comp.isModified()) {
				// Input that fails validation is not stored and stays in the area as typed.
				if (comp.validateData(false, true)) {
					EvdatorData md = EvdatorApp.getApp().getData();
					assert (md != null);
					setProp(prop, objs, comp.getValue());
					comp.setModified(false);
				}
			}
			comp.selectAll();
		}

		/**
		 * Records the elements' old values of prop before the change, so one undo named Set
		 * Property restores them.
		 */
		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object newText) {
			EvdatorData md = EvdatorApp.getApp().getData();
			Undo.begin(Intl.intl("Set Property"));
			Undo.insertUndoEntry_propRestore(md, objs, prop);
			Composite.setProperty(prop, newText, objs);
			Undo.end(md);
		}
	}

	/**
	 * Same load and store flow as StringPropConnection, for a single-line guiTextField.
	 */
	public static class TextPropConnection extends ASinglePropConnection<guiTextField> {
		public TextPropConnection(Object prop, guiTextField control) {
			super(prop, control);

			control.addFocusListener(this);
			control.addKeyListener(this);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiTextField comp) {
			Object val = Composite.getProperty(prop, objs);
			if (val instanceof String) {
				String s = (String) val;
				comp.setValue(s);
				// As with the text area, the caret goes to the start so a long value shows its
				// beginning.
				comp.setCaretPosition(0);
			} else {
				comp.setText("");
			}
			comp.setModified(false);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiTextField comp) {
			// An empty field is skipped and nothing is written; a modified, validated value is
			// stored, and the text is selected afterwards in every case.
			if (!comp.getText().isEmpty() && comp.isModified()) {
				if (comp.validateData(false, true)) {
					EvdatorData md = EvdatorApp.getApp().getData();
					assert (md != null);
					setProp(prop, objs, comp.getValue());
					comp.setModified(false);
				}
			}
			comp.selectAll();
		}

		/**
		 * Property write wrapped in one undo step, with the old values saved before
		 * Composite.setProperty runs.
		 */
		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object newText) {
			EvdatorData md = EvdatorApp.getApp().getData();
			Undo.begin(Intl.intl("Set Property"));
			Undo.insertUndoEntry_propRestore(md, objs, prop);
			Composite.setProperty(prop, newText, objs);
			Undo.end(md);
		}
	}

	public static class NamePropConnection extends TextPropConnection {
		public NamePropConnection(guiTextField control) {
			// Bound to NamedMerlinObj.NAME and stored through RenameAction instead of a plain
			// property write.
			super(NamedMerlinObj.NAME, control);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object newText) {
			// When rename returns false, the field is reloaded from the elements at once instead
			// of waiting for a data event.
			boolean updateAll = RenameAction.rename(EvdatorApp.getApp().getData(), null, objs, (String) newText);
			if (!updateAll)
				initFromProp(prop, objs, getControl());
		}
	}

	public static class SelectNamedPropConnection extends ASinglePropConnection<HTMLBtn> {
		/**
		 * Created on the first load that finds a named value, then reused with each new target.
		 */
		private SelectNamedAction d_selectAction;

		public SelectNamedPropConnection(Object prop, HTMLBtn control) {
			super(prop, control);

			control.addFocusListener(this);
			control.addKeyListener(this);
		}

		/**
		 * Intentionally writes nothing; the button only shows and selects the referenced object.
		 */
		public void setProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
			Object val = Composite.getProperty(prop, objs);
			// The button starts hidden and empty and is shown only when the value is INamed, so
			// null or any other result leaves it hidden.
			comp.setText("");
			comp.setVisible(false);
			if (val instanceof INamed) {
				INamed named = (INamed) val;
				comp.setText(named.getName());
				comp.setVisible(true);
				// Only one listener is ever added; later loads just retarget it, so repeated loads
				// do not stack listeners on the button.
				if (d_selectAction == null) {
					d_selectAction = new SelectNamedAction(named);
					comp.addActionListener(d_selectAction);
				} else {
					d_selectAction.d_named = named;
				}
			}
		}

		private static class SelectNamedAction extends AMerlinOp implements ActionListener {
			private INamed d_named;

			public SelectNamedAction(INamed named) {
				d_named = named;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// The work is handed to UIHook with the clicked component; UIHook then invokes run
				// below.
				UIHook.run(UIHook.getComponent(e), "SelectNamedAction", this, 0);
			}

			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				// Selection is changed under the data write lock and recorded first, so undo
				// restores the previous selection.
				try (EvdatorData.WriteLock lock = md.lockWrite()) {
					Undo.begin(Intl.intl("Select Object"));
					Undo.insertUndoEntry_restoreSelection(md);
					md.selection.set(d_named);
					Undo.end(md);
				}
			}
		}
	}


	/**
	 * Bind a guiComboBox control to a property.
	 */
	public static class ComboPropConn<T> extends ASinglePropConnection<guiComboBox<T>> {
		private final String d_actionName;

		public ComboPropConn(CompElementActions.IObjectProp<ICompElement, T> prop, guiComboBox<T> control) {
			this(Intl.intl("Set Property"), prop, control);
		}

		/**
		 * The label given as actionName names the undo step for each change made through this
		 * combo.
		 */
		public ComboPropConn(String actionName, CompElementActions.IObjectProp<ICompElement, T> prop, guiComboBox<T> control) {
			super(prop, control);
			d_actionName = actionName;
			control.addItemListener(this);
			// A MerlinComboBox brings its own update lock, which replaces this connection's
			// semaphore so both share one permit.
			if(control instanceof MerlinComboBox) {
				setUpdateLock(((MerlinComboBox) control).getUpdateLock());
			}
		}

		public void itemStateChanged(ItemEvent e) {
			// Only SELECTED events count, so the deselect that comes with each change does not
			// commit a second time.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Changes made while the permit is held, such as a selection set during a reload,
				// are ignored.
				if (isLocked())
					return;
				// The commit is deferred until after the current event, so the combo finishes its
				// own selection handling first.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						onControlChanged();
					}
				});
			}
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp) {
			// The value is set between stripping and restoring the listeners, so loading it does
			// not lead back into a commit.
			IListenerStripper ls = guiUtil.stripListeners(comp);
			//noinspection unchecked
			Object val = ((CompElementActions.IObjectProp<ICompElement, T>) prop).get(EvdatorApp.getApp().getData(), objs);
			// Mixed or unsupported values show as no selection.
			if (val == ICompElement.NON_UNIFORM || val == ICompElement.NOT_SUPPORTED) {
				comp.setSelectedItem(null);
			} else {
				//noinspection unchecked
				comp.setSelectedItem((T) val);
			}
			comp.setModified(false);
			ls.restore();
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp) {
			// Writes only when an item is selected, or when the box is editable and so may hold
			// typed text. The box is then reloaded to show what was stored.
			if (comp.isEditable() || comp.getSelectedIndex() >= 0) {
				setPropRecursive(d_actionName, (CompElementActions.IObjectProp) prop, objs, comp.getSelectedItem());
				initFromProp(prop, objs, comp);
			}
		}
	}


	/**
	 * Generic connection for a typed value field. d_type filters what is loaded, so null, a marker
	 * or any value of another type shows as an empty field.
	 */
	public static class NumberPropConn<NT> extends ASinglePropConnection<guiValueField<NT>> {
		private final Class<NT> d_type;

		public NumberPropConn(CompElementActions.IObjectProp<ICompElement, NT> prop, guiValueField<NT> control, Class<NT> type) {
			super(prop, control);
			d_type = type;
			// Empty input is allowed so initFromVal can display null.
			control.setEmptyAllowed(true);
			control.addFocusListener(this);
			control.addKeyListener(this);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiValueField<NT> comp) {
			//noinspection unchecked
			Object val = ((CompElementActions.IObjectProp<ICompElement, NT>) prop).get(EvdatorApp.getApp().getData(), objs);
			initFromVal(val, comp);
		}

		public void initFromVal(Object val, guiValueField<NT> comp) {
			if (d_type.isInstance(val))
				comp.setValue(d_type.cast(val));
			else
				comp.setValue(null);
			comp.setModified(false);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiValueField<NT> comp) {
			// Valid non-empty input is written and then reread. A valid empty field writes
			// nothing.
			if (comp.validateData(false, true)) {
				if (comp.getValue() != null) {
					//noinspection unchecked
					apply((CompElementActions.IObjectProp<ICompElement, NT>) prop, objs, (NT) comp.getValue());
					initFromProp(prop, objs, comp);
				}
			} else
				comp.setValue((NT) comp.getValue()); // Restore the original value to the control.
			comp.selectAll();
		}

		/**
		 * Hook for subclasses that need a different write; by default it is one undoable set
		 * labelled Set Property.
		 */
		protected void apply(CompElementActions.IObjectProp<ICompElement, NT> prop, Collection<? extends ICompElement> objs, NT val) {
			PropConnections.setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
		}
	}

	/**
	 * Adapts a Double property to UnitDouble. Reads wrap the stored number in d_storageUnit, so
	 * with metres as storage unit a stored 2.5 reads as 2.5 m. Writes store the new value taken in
	 * d_storageUnit.
	 */
	public static class DToUDProp<ObjT> implements CompElementActions.IObjectProp<ObjT, UnitDouble> {
		private final Unit d_storageUnit;
		private final CompElementActions.IObjectProp<ObjT, Double> d_dProp;

		public DToUDProp(Unit storageUnit, CompElementActions.IObjectProp<ObjT, Double> dProp) {
			d_storageUnit = storageUnit;
			d_dProp = dProp;
		}


		@Override
		public Object get(EvdatorData md, Collection<? extends ObjT> objs) {
			Object v = d_dProp.get(md, objs);
			// Anything other than a Double, such as null or a marker, passes through unwrapped.
			return (v instanceof Double) ? new UnitDouble((Double) v, d_storageUnit) : v;
		}

		@Override
		public void set(EvdatorData md, Collection<? extends ObjT> objs, UnitDouble newVal) {
			d_dProp.set(md, objs, newVal.getValue(d_storageUnit));
		}
	}

	public static class UDPropConnection extends NumberPropConn<UnitDouble> {
		public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control) {
			// The raw cast lets the specific field type pass as guiValueField of the matching
			// value type.
			super(prop, (guiValueField) control, UnitDouble.class);
		}
	}

	/**
	 * Binds a guiDoubleField to a Double property.
	 */
	public static class DoublePropConn extends NumberPropConn<Double> {
		public DoublePropConn(CompElementActions.IObjectProp<ICompElement, Double> prop, guiDoubleField control) {
			super(prop, (guiValueField) control, Double.class);
		}
	}

	public static class IntPropConn extends NumberPropConn<Integer> {
		public IntPropConn(CompElementActions.IObjectProp<ICompElement, Integer> prop, guiIntField control) {
			super(prop, (guiValueField) control, Integer.class);
		}
	}


	/**
	 * Material property read and written on locally defined elements, where each element stores
	 * its materials as an array.
	 */
	private static class MaterialProp extends CompElementActions.DefProp<ICompElement, IMaterial> {
		public MaterialProp() {
			super(EvdatorData.MATERIAL);
		}

		@Override
		public Object get(EvdatorData md, Collection<? extends ICompElement> objs) {
			// Elements are reduced to those defining the property locally before the usual
			// per-element read.
			return super.get(md, CompElementActions.flattenToLocallyDefined(getProp(), objs));
		}

		private IMaterial[] getMats(EvdatorData md, Object prop, ICompElement obj) {
			IMaterial[] mats = (IMaterial[]) obj.getProperty(prop);
			// An array whose entries are all uniform collapses to its first entry, so {m, m, m}
			// reads as m instead of as non-uniform.
			if (mats.length > 1 && MerlinUtil.isUniform(mats))
				mats = new IMaterial[]{mats[0]};
			return mats;
		}

		@Override
		protected Object get(EvdatorData md, Object prop, ICompElement obj) {
			// Zero materials give null, one gives that material, and several different ones give
			// NON_UNIFORM.
			IMaterial[] mats = getMats(md, prop, obj);
			if (mats.length == 0)
				return null;
			else if (mats.length == 1)
				return mats[0];
			else
				return ICompElement.NON_UNIFORM;
		}

		@Override
		public void set(EvdatorData md, Collection<? extends ICompElement> objs, IMaterial newVal) {
			super.set(md, CompElementActions.flattenToLocallyDefined(getProp(), objs), newVal);
		}

		@Override
		protected void set(EvdatorData md, Object prop, ICompElement obj, IMaterial newVal) {
			IMaterial[] oldMats = getMats(md, prop, obj);
			// Nothing is done when the element already has exactly this one material, so its
			// geometry is not rebuilt.
			if (oldMats.length == 1 && oldMats[0] == newVal)
				return;

			// Texture coords!
			if (obj.getPropTypes(1).contains(ImportedGeom.PROP_GEOM)) {
				IGeomNode newGeom = (IGeomNode) obj.getProperty(ImportedGeom.PROP_GEOM);

				newGeom = GeomUtil.finalizeTexCoords(newGeom, needsTexCoords(newVal));
				obj.setProperty(ImportedGeom.PROP_GEOM, newGeom);
			}

			// The element always ends up with a single-entry array, which replaces any separate
			// per-part materials.
			obj.setProperty(prop, new IMaterial[]{newVal});
		}

		private static boolean needsTexCoords(IMaterial mat) {
			if (mat == null) return false;
			return mat.getAttributes().hasTexture();
		}

		@Override
		protected void saveState(EvdatorData md, Object prop, Collection<? extends ICompElement> objs, IMaterial newVal) {
			// Undo records the materials and, when the elements' property types include imported
			// geometry, that geometry too, since set may replace it.
			Undo.insertUndoEntry_propRestore(md, objs, EvdatorData.MATERIAL);
			if (Composite.getPropTypes(0, objs).contains(ImportedGeom.PROP_GEOM)) {
				Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_GEOM);
			}
		}
	}

	/**
	 * Commits when the material button notifies its observers.
	 */
	public static class MaterialConn extends ASinglePropConnection<MaterialBtn> implements IObserver {
		public MaterialConn(MaterialBtn btn) {
			super(new MaterialProp(), btn);
			btn.addObserver(this, true);
		}

		@Override
		public void update(IObservable source, Object arg) {
			onControlChanged();
		}

		public void setProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp) {
			Material mat = (Material) comp.getMaterial();
			//noinspection unchecked
			PropConnections.setPropRecursive(Intl.intl("Set Material"), (CompElementActions.IObjectProp<ICompElement, Material>) prop, objs, mat);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp) {
			//noinspection unchecked
			Object val = ((CompElementActions.IObjectProp<ICompElement, Material>) prop).get(EvdatorApp.getApp().getData(), objs);
			// null shows as no material, a Material shows itself, and any other value switches the
			// button to its multiple display.
			if (val instanceof Material || val == null)
				comp.setMaterial((Material) val);
			else
				comp.setMultiple();
			comp.setModified(false);
		}
	}


	public static class VisPropConnection extends BoolPropConnection {
		public VisPropConnection(guiMultiStateCheckBox control) {
			// Visibility is written through Visibility.setVisibility rather than as a plain
			// property: true shows every bound element and false hides every one.
			super(new CompElementActions.DefProp<ICompElement, Boolean>(EvdatorData.VISIBILITY) {
				@Override
				public void set(EvdatorData md, Collection<? extends ICompElement> objs, Boolean newVal) {
					Collection<?> toShow = Collections.EMPTY_LIST;
					Collection<?> toHide = Collections.EMPTY_LIST;
					if (newVal) {
						toShow = objs;
					} else {
						toHide = objs;
					}
					Visibility.setVisibility(EvdatorApp.getApp().getData(), toShow, toHide, true);
				}
			}, control);
		}
	}

	public static class BoolPropConnection extends ASinglePropConnection<guiMultiStateCheckBox> {
		public BoolPropConnection(CompElementActions.IObjectProp<ICompElement, Boolean> prop, guiMultiStateCheckBox control) {
			super(prop, control);
			control.addItemListener(this);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp) {
			// The mixed state writes nothing, so leaving the box mixed keeps each element's own
			// value.
			if (comp.getState() != guiMultiStateCheckBox.STATE_MIXED) {
				Boolean newval = comp.isSelected() ? Boolean.TRUE : Boolean.FALSE;
				//noinspection unchecked
				apply((CompElementActions.IObjectProp<ICompElement, Boolean>) prop, objs, newval);
			}
		}

		public void apply(CompElementActions.IObjectProp<ICompElement, Boolean> prop, Collection<? extends ICompElement> objs, Boolean val) {
			PropConnections.setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp) {
			//noinspection unchecked
			Object val = ((CompElementActions.IObjectProp<ICompElement, Boolean>) prop).get(EvdatorApp.getApp().getData(), objs);
			// A single Boolean gives a two-state box. Anything else, such as mixed or null,
			// switches it to three-state showing mixed.
			if (val instanceof Boolean) {
				comp.setMode(guiMultiStateCheckBox.MODE_TWO_STATE);
				Boolean b = (Boolean) val;
				comp.setSelected(b.booleanValue());
			} else {
				comp.setMode(guiMultiStateCheckBox.MODE_THREE_STATE);
				comp.setState(guiMultiStateCheckBox.STATE_MIXED);

				// Notify the item listeners of the indeterminate state by hand.
				ItemEvent evt = new ItemEvent(comp.getModel(), 2000, comp.getModel(), 2);
				for (ItemListener il : comp.getItemListeners())
					il.itemStateChanged(evt);
			}

			comp.setModified(false);
		}
	}

	/**
	 * Connects an IValEditor's component; the editor's type filters the loaded value, and anything
	 * of another type loads as null.
	 */
	public static class ValEditorConn<T, CompT extends JComponent> extends ASinglePropConnection<JComponent> implements Observer {
		private final IValEditor<T> d_editor;

		public ValEditorConn(CompElementActions.IObjectProp<ICompElement, IFunction1d> prop, IValEditor<T> editor) {
			super(prop, editor.getComponent());
			d_editor = editor;
			// Registered on the data's event source; each notification from it calls
			// onControlChanged, which commits when live.
			EvdatorApp.getApp().getData().getEvents().addObserver(this);
		}

		@Override
		public void update(Observable o, Object arg) {
			onControlChanged();
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
			//noinspection unchecked
			Object obj = ((CompElementActions.IObjectProp<ICompElement, T>) prop).get(EvdatorApp.getApp().getData(), objs);
			Class<T> type = d_editor.getType();
			d_editor.setValue(type.isInstance(obj) ? type.cast(obj) : null);
			if (comp instanceof Modifiable)
				((Modifiable) comp).setModified(false);
		}

		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val) {
			// A null editor value writes nothing.
			if (val != null) {
				//noinspection unchecked
				SelectionEditorPanel.setPropRecursive(Intl.intl("Edit Property"), (CompElementActions.IObjectProp<ICompElement, T>) prop, objs, (T) val);
			}
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
			setProp(prop, objs, d_editor.getValue());
		}
	}

	/**
	 * Shows a variant value as button text and edits it in a modal dialog. Modification is tracked
	 * in d_modified, not on the button.
	 */
	public static class VariantProp<ValType> extends ASinglePropConnection<HTMLBtn> {
		private final String d_propDesc;
		private final IVariantEditor<ValType> d_varEditor;

		/**
		 * The value shown and edited; it is set from the data on load and replaced by the dialog's
		 * result.
		 */
		private IVariant<ValType> d_currVal;
		private boolean d_modified;


		public VariantProp(String propDesc, CompElementActions.IObjectProp<ICompElement, IVariant<ValType>> prop, HTMLBtn btn,
		                   IVariantEditor<ValType> varEditor) {
			super(prop, btn);
			d_varEditor = varEditor;
			d_propDesc = propDesc;
			d_modified = false;
			btn.addActionListener(e -> edit(prop));
		}

		private void edit(Object prop) {
			// The editor panel is built for the time unit type and loaded with the current value
			// before the dialog opens.
			guiPanel editorPnl = d_varEditor.getEditorPanel(UnitSystem.getType(UnitSystem.TIME, true));
			d_varEditor.load(editorPnl, d_currVal);

			JFrame parent = Application.getApp() != null ? Application.getApp().getActiveFrame() : null;
			String title = String.format(Intl.intl("Edit %s"), d_propDesc);
			guiDialog dlg = new guiDialog(parent, title, guiDialog.OK | guiDialog.CANCEL);
			guiPanel c = dlg.getDialogPane();
			c.setLayout(new BorderLayout());
			c.add(editorPnl, BorderLayout.CENTER);
			int stat = dlg.doModal();
			// Only OK with changes and a non-null result different from d_currVal counts. Cancel,
			// an unchanged dialog or an equal value leaves everything as it was.
			if (stat == guiDialog.OK && dlg.isModified()) {
				IVariant<ValType> newVal = d_varEditor.save(editorPnl);
				if (newVal != null && !Objects.equals(d_currVal, newVal)) {
					// The flag is set so the base commit's isModified check lets the write
					// through.
					d_modified = true;
					d_currVal = newVal;
					onControlChanged();
					initFromProp();
				}
			}
		}

		@Override
		protected boolean isModified(HTMLBtn comp) {
			return d_modified;
		}

		@Override
		protected void setModified(HTMLBtn comp, boolean modified) {
			d_modified = modified;
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
			//noinspection unchecked
			SelectionEditorPanel.setPropRecursive(String.format(Intl.intl("Edit %s"), d_propDesc),
					(CompElementActions.IObjectProp<ICompElement, IVariant<ValType>>) prop,
					objs,
					d_currVal);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
			//noinspection unchecked
			Object value = ((CompElementActions.IObjectProp<ICompElement, IVariant<ValType>>) prop).get(EvdatorApp.getApp().getData(), objs);

			//noinspection unchecked
			d_currVal = (value instanceof IVariant ? (IVariant<ValType>) value : null);

			if (d_currVal != null) {
				comp.setText(d_varEditor.describe(d_currVal));
			} else {
				// The button renders HTML, so the angle brackets are written as entities and show
				// as <varies>.
				comp.setText("&lt;" + Intl.intl("varies") + "&gt;");
			}

			// Clears d_modified through the override, so a fresh load never counts as an edit.
			setModified(comp, false);
		}
	}

	/**
	 * Connects a ScheduleField, tracking modification in d_modified rather than on the field.
	 */
	public static class ScheduleProp extends ASinglePropConnection<ScheduleField> {
		private final ScheduleField d_varEditor;

		private boolean d_modified;


		public ScheduleProp(CompElementActions.IObjectProp<ICompElement, Schedule> prop, ScheduleField varEditor) {
			super(prop, varEditor);
			d_varEditor = varEditor;
			d_modified = false;
			// Each change of the field's value marks it modified, commits when live, then reloads
			// the field from the data.
			varEditor.addPropertyChangeListener("value", e -> {
				d_modified = true;
				onControlChanged();
				initFromProp();
			});
		}

		@Override
		protected boolean isModified(ScheduleField comp) {
			return d_modified;
		}

		@Override
		protected void setModified(ScheduleField comp, boolean modified) {
			d_modified = modified;
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, ScheduleField comp) {
			//noinspection unchecked
			SelectionEditorPanel.setPropRecursive(String.format(Intl.intl("Edit %s"), d_varEditor.getPropName()),
					(CompElementActions.IObjectProp<ICompElement, Schedule>) prop,
					objs,
					d_varEditor.getValue());
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ScheduleField comp) {
			//noinspection unchecked
			Object value = ((CompElementActions.IObjectProp<ICompElement, Schedule>) prop).get(EvdatorApp.getAppData(), objs);

			// Anything other than a Schedule, including a mixed result, loads as null.
			Schedule currVal = (value instanceof Schedule ? (Schedule) value : null);
			d_varEditor.setValue(currVal);

			setModified(comp, false);
		}
	}


	/**
	 * Set prop on the objects as a single undoable action.
	 */
	public static <ObjT extends ICompElement, PropT> void setPropRecursive(String actionName, CompElementActions.IObjectProp<ObjT, PropT> prop, Collection<? extends ObjT> objs, PropT newVal) {
		// Every change that prop.set records between Undo.begin and Undo.end becomes one undo step
		// named actionName.
		Undo.begin(actionName);
		EvdatorData md = EvdatorApp.getApp().getData();
		prop.set(md, objs, newVal);
		Undo.end(EvdatorApp.getApp().getData());
	}

	/**
	 * Set prop on the objects as a single undoable action.
	 */
	public static <ObjT extends ICompElement, PropT> void setPropRecursive(String actionName, Object prop, Collection<? extends ObjT> objs, PropT newVal) {
		// For callers holding prop as Object. The cast is unchecked in its generic types, and a
		// value that is not an IObjectProp throws ClassCastException here.
		setPropRecursive(actionName, (CompElementActions.IObjectProp<ObjT, PropT>) prop, objs, newVal);
	}

	private static <T> Collection<T> filter(Collection<?> objs, Class<T> clazz) {
		return theUtil.filter(objs, clazz);
	}

	private static Set<Elevator> getElevators(Collection<? extends ICompElement> objs) {
		Set<Elevator> elevators = new LinkedIdentityHashSet<>();
		for (ICompElement obj : objs) {
			if (obj instanceof Elevator) {
				elevators.add((Elevator) obj);
			} else {
				if (obj instanceof Composite) {
					elevators.addAll(((Composite) obj).getDeepMembers(Elevator.class));
				}
			}
		}
		return elevators;
	}

	public static class ColorConn extends ASinglePropConnection<ColorButton> implements Observer {

		public ColorConn(ColorButton cb) {
			// Defaults to the COLOR property.
			this(cb, EvdatorData.COLOR);
		}

		public ColorConn(ColorButton cb, Object prop) {
			super(new CompElementActions.DefProp<>(prop), cb);
			cb.addObserver(this);
		}

		@Override
		public void update(Observable o, Object arg) {
			onControlChanged();
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp) {
			Object val = ((CompElementActions.IObjectProp<ICompElement, Color>) prop).get(EvdatorApp.getApp().getData(), objs);
			// null shows as white, a Color shows itself, and any other value, such as mixed, shows
			// no color.
			if (val == null) {
				comp.setColor(Color.WHITE);
			} else if (val instanceof Color) {
				comp.setColor((Color) val);
			} else {
				comp.setColor(null);
			}

			comp.setModified(false);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp) {
			Color color = comp.getColor();
			// A null color from the button writes nothing, so a mixed display that is left
			// untouched commits nothing.
			if (color != null) {
				//noinspection unchecked
				PropConnections.setPropRecursive(Intl.intl("Set Color"), (CompElementActions.IObjectProp<ICompElement, Color>) prop, objs, color);
			}
		}
	}
}
