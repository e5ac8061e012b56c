/*
 * Edits the tool preferences in a titled, indented section of a grid layout. load copies the
 * stored snap flag, snap wait time and handle size into the controls, validateData checks the two
 * number fields, and save writes the controls back to the same three keys. The handle size key
 * belongs to ManipMgr, which reads it each time it builds handle groups.
 */
package melvotra.scene3d.gui;

import melvotra.gui.GridBagHelper;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;
import melvotra.util.TeciProps;

/** Edits the preferences of the 3D tools: background snapping and the handle size. */
public class ToolPrefsPnl extends guiPanel
{
	private static final long serialVersionUID = 1L;
	private final guiCheckBox d_asyncSnap = new guiCheckBox(melvotra.Intl.intl("Snap in the background"));
	/**
	 * The wait time field only accepts values that pass DoubleVR.ge(0).
	 */
	private final ValueField<Double> d_waitTime = ValueFields.doubleFld(DoubleVR.ge(0));
	/**
	 * The handle size field only accepts values that pass IntVR.between(2, 40, true, true).
	 */
	private final ValueField<Integer> d_handleSize = ValueFields.intFld(IntVR.between(2, 40, true, true));

	public ToolPrefsPnl()
	{
		GridBagHelper gb = new GridBagHelper(this);
		gb.addFilledRow(new TitleSeparator(melvotra.Intl.intl("Tools")));
		gb.indent();
		gb.addRow(d_asyncSnap, 0);
		gb.addRow(new guiLabel(melvotra.Intl.intl("Snap wait before showing progress (s):")), d_waitTime, 0);
		gb.addRow(new guiLabel(melvotra.Intl.intl("Handle size (pixels):")), d_handleSize, 0);
		gb.unindent();
		gb.finalizeRows();
	}

	public void load(TeciProps prefs)
	{
		d_asyncSnap.setSelected(prefs.get(CursorTool.PREF_ENABLE_ASYNC_SNAP));
		d_waitTime.setValue(prefs.get(CursorTool.PREF_ASYNC_SNAP_WAIT_TIME));
		d_handleSize.setValue(prefs.get(ManipMgr.PREF_HANDLE_SIZE));
	}

	/**
	 * save writes to the same keys that load reads, so a load followed by a save with no edits
	 * leaves the preferences unchanged.
	 */
	public void save(TeciProps prefs)
	{
		prefs.set(CursorTool.PREF_ENABLE_ASYNC_SNAP, d_asyncSnap.isSelected());
		prefs.set(CursorTool.PREF_ASYNC_SNAP_WAIT_TIME, d_waitTime.getValue());
		prefs.set(ManipMgr.PREF_HANDLE_SIZE, d_handleSize.getValue());
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// The && stops at the first failure, so when the wait time is invalid the handle size is
		// not checked and gives no warning.
		return d_waitTime.validateData(showWarn, allowModify) && d_handleSize.validateData(showWarn, allowModify);
	}
}
