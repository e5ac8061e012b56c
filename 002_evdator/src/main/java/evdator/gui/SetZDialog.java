/*
 * A guiDialog with OK and Cancel that lets the user choose how to move the selected objects along
 * Z: to an absolute Z, by an offset, or to the nearest multiple of a Z value. The selection's
 * current minimum and maximum Z are shown read-only for reference. The combo box picks a
 * MoveOption; item listeners flip a CardLayout to that option's input fields and refresh the
 * combo's tooltip from the flatten state. updateChoices hides options marked flattenOnly unless
 * flattening is checked. Settings pass in and out as property sets keyed by the PROP_ constants,
 * with load filling the widgets and save building a new set.
 */
package evdator.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.unitsystem.UnitSystem;

public class SetZDialog extends guiDialog
{
	private static final long serialVersionUID = -1067617725256271244L;

	//  ------------------------------  Config  ------------------------------
	public enum MoveOption
	{
		/**
		 * Each option carries a flag saying it needs flattening, a display label, and tooltips for
		 * the flattened and unflattened cases; all three options here have flattenOnly set to
		 * false, so updateChoices keeps every one in either mode.
		 */
		MOVE_ABS         (false,    Intl.intl("Absolute Z"), Intl.intl("Moves all flattened objects to an absolute Z location."), Intl.intl("Moves the bottom of all objects to an absolute Z location.")),
		MOVE_REL         (false,      Intl.intl("Z Offset"), Intl.intl("Moves each object by a Z distance.")),
		MOVE_TO_MULTIPLE (false,  Intl.intl("Z Multiple"), Intl.intl("Moves each flattened object to the nearest multiple of a Z location."), Intl.intl("Moves the bottom of each object to the nearest multiple of a Z location.")),
		;
		public final boolean flattenOnly;
		public final String desc;
		public final String flattenTT;
		public final String unflattenTT;
		/**
		 * Uses the same tooltip text for both flatten states.
		 */
		MoveOption(boolean flattenOnly, String desc, String tt)
		{
			this(flattenOnly, desc, tt, tt);
		}
		MoveOption(boolean flattenOnly, String desc, String flattenTT, String unflattenTT)
		{
			this.flattenOnly = flattenOnly;
			this.desc = desc;
			this.flattenTT   = flattenTT;
			this.unflattenTT = unflattenTT;
		}
	}
	/**
	 * Each prop has a distinct index; the defaults are MOVE_ABS, no flattening, and zero metres
	 * for every length.
	 */
	public static final IPropertySet.Prop<MoveOption>  PROP_MOVE_OPTION        = new IPropertySet.Prop<>(0, MoveOption.MOVE_ABS);
	public static final IPropertySet.Prop<Boolean>	  PROP_FLATTEN            = new IPropertySet.Prop<>(1, false);
	public static final IPropertySet.Prop<UnitDouble>  PROP_MOVE_TO_LOCATION   = new IPropertySet.Prop<>(2, new UnitDouble(0.0, SI.METER));
	public static final IPropertySet.Prop<UnitDouble>  PROP_OFFSET_LOCATION    = new IPropertySet.Prop<>(3, new UnitDouble(0.0, SI.METER));
	public static final IPropertySet.Prop<UnitDouble>  PROP_MULTIPLE_OFFSET    = new IPropertySet.Prop<>(4, new UnitDouble(0.0, SI.METER));
	public static final IPropertySet.Prop<UnitDouble>  PROP_MULTIPLE_SCALE     = new IPropertySet.Prop<>(5, new UnitDouble(0.0, SI.METER));

	//  ------------------------------  Attributes  ------------------------------
	private final boolean d_anyHeight;

	// Selection Info:
	private final ValueField<UnitDouble> d_boundsMinZ;
	private final ValueField<UnitDouble> d_boundsMaxZ;

	// General settings:
	private final guiComboBox<MoveOption>    d_moveChoices;
	private final guiCheckBox   d_flattenCB;

	// MOVE_ABS params:
	private final ValueField<UnitDouble>   d_absZ;
	// MOVE_REL params:
	private final ValueField<UnitDouble>   d_relZ;
	// MOVE_TO_MULTIPLE params:
	private final ValueField<UnitDouble>   d_multipleOffset;
	private final ValueField<UnitDouble>   d_multipleScale;

	//  ------------------------------  Construction  ------------------------------
	public SetZDialog(final Window owner, UnitDouble boundsMinZ, UnitDouble boundsMaxZ, boolean anyHasHeight)
	{
		super(owner, Intl.intl("Set Z"), guiDialog.OK | guiDialog.CANCEL);
		this.d_anyHeight = anyHasHeight;

		// A single length unit from the unit system is used by all six Z fields, so they all
		// display values in the same unit.
		final IUnitSrc lunit = UnitSystem.getType(UnitSystem.LENGTH, true);

		d_boundsMinZ = ValueFields.udFld(boundsMinZ, lunit);
		// The bounds are shown only for reference and are disabled so they cannot be edited.
		this.d_boundsMinZ.setEnabled(false);

		d_boundsMaxZ = ValueFields.udFld(boundsMaxZ, lunit);
		this.d_boundsMaxZ.setEnabled(false);

		this.d_flattenCB = new guiCheckBox(Intl.intl("Flatten Objects"));
		this.d_flattenCB.setToolTipText(Intl.intl("Whether to flatten the geometry of the selected objects."));
		this.d_flattenCB.addItemListener((e) ->
		{
			// Checking the box rebuilds the option list so that options needing flattening become
			// available.
			if (e.getStateChange()==ItemEvent.SELECTED)
				updateChoices();
		});

		this.d_moveChoices = new guiComboBox<>();
		this.d_moveChoices.setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = -5109338203680122774L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				//Set item text and tooltip:
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				MoveOption choice = (MoveOption) value;
				setText(choice.desc);
				// The tooltip is read from the flatten checkbox each time a cell is rendered, so
				// it follows the current state.
				setToolTipText(d_flattenCB.isSelected() ? choice.flattenTT : choice.unflattenTT);
				return c;
			}
		});
		d_moveChoices.addItemListener((e) ->
		{
			// Keeps the combo box's own tooltip in step with the newly selected option.
			if (e.getStateChange()==ItemEvent.SELECTED)
				updateTooltip();
		});

		this.d_absZ = ValueFields.udFld(lunit);
		this.d_relZ = ValueFields.udFld(lunit);

		this.d_multipleOffset = ValueFields.udFld(lunit);
		this.d_multipleScale  = ValueFields.udFld(lunit);

		//  ---------------- Create choice panels  ----------------
		final guiPanel moveToPnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(moveToPnl);
		gb.addRow(Intl.intl("Z = "),      this.d_absZ, 0);
		gb.finalizeRows();

		final guiPanel offsetPnl = new guiPanel();
		gb = new GridBagHelper(offsetPnl);
		gb.addRow(Intl.intl("Z Distance:"), this.d_relZ, 0);
		gb.finalizeRows();

		final guiPanel multiplePnl = new guiPanel();
		gb = new GridBagHelper(multiplePnl);
		gb.addRow(Intl.intl("Z Offset:"),     this.d_multipleOffset, 0);
		gb.addRow(Intl.intl("Z Multiplier:"), this.d_multipleScale, 0);
		gb.finalizeRows();

		Function<guiPanel, guiPanel> addSep = (pnl) -> {return pnl;};

		final CardLayout choiceDataLyt = new CardLayout();
		final guiPanel choiceDataPnl = new guiPanel(choiceDataLyt);
		// Card names are the enum constant names, the same keys the selection listener below
		// passes to show().
		choiceDataPnl.add(addSep.apply(moveToPnl),  MoveOption.MOVE_ABS.name());
		choiceDataPnl.add(addSep.apply(offsetPnl),  MoveOption.MOVE_REL.name());
		choiceDataPnl.add(addSep.apply(multiplePnl),MoveOption.MOVE_TO_MULTIPLE.name());

		d_moveChoices.addItemListener((e) ->
		{
			if (e.getStateChange()==ItemEvent.SELECTED)
				choiceDataLyt.show(choiceDataPnl, ((MoveOption)e.getItem()).name());
		});

		//  ---------------- Construct GUI  ----------------
		final guiPanel dlgPanel = this.getDialogPane();
		gb = new GridBagHelper(dlgPanel);

		gb.addFilledRow(new TitleSeparator(Intl.intl("Selection Bounds")));
		final guiPanel boundsPnl = new guiPanel();
		GridBagHelper gb2 = new GridBagHelper(boundsPnl);
		gb2.addRow(Intl.intl("Min. Z:"), this.d_boundsMinZ, 0);
		gb2.addRow(Intl.intl("Max. Z:"), this.d_boundsMaxZ, 0);
		gb2.finalizeRows();
		gb.indent();
		gb.addFilledRow(boundsPnl);
		gb.unindent();
		// The flatten checkbox is added only when some object has height; otherwise it stays
		// off-screen, and save records false.
		if (this.d_anyHeight)
			gb.addRow(this.d_flattenCB, 0);

		gb.addRow(Intl.intl("Move to:"), this.d_moveChoices, 0);
		gb.indent();
		gb.addFilledRow(choiceDataPnl);
		gb.unindent();
		gb.finalizeRows();
		GridBagUtil.addGlue(dlgPanel);

		// Fills the combo box at construction; the checkbox starts unchecked, so only options
		// without flattenOnly are listed.
		updateChoices();
	}

//  ------------------------------  Methods  ------------------------------
	public void load(IPropertySet props)
	{
		this.d_moveChoices.setSelectedItem(props.get(PROP_MOVE_OPTION));
		this.d_flattenCB.setSelected(props.get(PROP_FLATTEN));
		this.d_absZ.setValue(props.get(PROP_MOVE_TO_LOCATION));
		this.d_relZ.setValue(props.get(PROP_OFFSET_LOCATION));
		this.d_multipleOffset.setValue(props.get(PROP_MULTIPLE_OFFSET));
		this.d_multipleScale.setValue(props.get(PROP_MULTIPLE_SCALE));
		// Rebuilds the option list and tooltip after every widget is set, because both depend on
		// the loaded option and the flatten state together.
		updateChoices();
		updateTooltip();
	}
	public IPropertySet save()
	{
		IPropertySet result = new PropertySet();
		result.set(PROP_MOVE_OPTION,      (MoveOption) this.d_moveChoices.getSelectedItem());
		// Flatten is saved as true only if the checkbox was shown and is checked.
		boolean flatten = this.d_anyHeight && this.d_flattenCB.isSelected();
		result.set(PROP_FLATTEN,          flatten);
		result.set(PROP_MOVE_TO_LOCATION, this.d_absZ.getValue());
		result.set(PROP_OFFSET_LOCATION,  this.d_relZ.getValue());
		result.set(PROP_MULTIPLE_OFFSET,  this.d_multipleOffset.getValue());
		result.set(PROP_MULTIPLE_SCALE,   this.d_multipleScale.getValue());
		return result;
	}

	private void updateTooltip()
	{
		MoveOption choice = (MoveOption) d_moveChoices.getSelectedItem();
		String tt = d_flattenCB.isSelected() ? choice.flattenTT : choice.unflattenTT;
		d_moveChoices.setToolTipText(tt);
	}
	private void updateChoices()
	{
		// The current choice is captured before setItems replaces the list, so it can be selected
		// again afterwards.
		MoveOption currOption = (MoveOption) this.d_moveChoices.getSelectedItem();
		if (this.d_flattenCB.isSelected())
		{
			// Flattening, allow all choices:
			this.d_moveChoices.setItems(MoveOption.values());
			this.d_moveChoices.setSelectedItem(currOption);
		}
		else
		{
			// May have to choose a different option; filter out ones that require flattening:
			Collection<MoveOption> newOptions = theUtil.filter(Arrays.asList(MoveOption.values()), (c) -> (!c.flattenOnly));
			this.d_moveChoices.setItems(newOptions);
			if (!newOptions.contains(currOption))
				currOption = newOptions.iterator().next();
			this.d_moveChoices.setSelectedItem(currOption);
		}
	}
}
