package evdator.gui.stat;

import java.awt.FontMetrics;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.stat.IDistributedVal;

import evdator.Intl;
import evdator.gui.value.APopupValEditor;
import evdator.unitsystem.SIUS;

/**
 * A compact panel for editing {@link IDistributedVal}{@code <}{@link UnitDouble}{@code >}.
 *
 */
@SuppressWarnings("rawtypes")
public class CompactCurvePnl extends APopupValEditor<IDistributedVal<UnitDouble>>
{
private static final long serialVersionUID=1L;
private final String d_name;
private final JEditorPane d_editor;
private final int d_unit;
private final UnitDoubleVR d_range;
private boolean d_modified=false;

/**
 * Constructor
 * @param name         - name of the distributed value
 * @param unit         - measurement 'unit' of the distributed value
 */
public CompactCurvePnl(String name,int unit)
{
    // Defaults to a range starting at 0.0, in the SI unit for the given unit type.
    this(name,unit,UnitDoubleVR.above(0.0,SIUS.unit(unit),true));
}

/**
 * Constructor
 * @param name         - name of the distributed value
 * @param unit         - measurement 'unit' of the distributed value
 * @param range        - range of accepted values
 */
public CompactCurvePnl(String name,int unit,UnitDoubleVR range)
{
    super(IDistributedVal.class);
    d_unit=unit;
    d_name=name;
    d_range=range;
    // Clicking the link in the HTML label opens the editing dialog.
    d_editor=guiUtil.getHtmlLabel("",(e)->editValue());
    GridBagHelper gb=new GridBagHelper(this,false);
    add(gb);
    gb.finalizeRows();
    // Shows the current value right away. A null value is shown as "[mixed]".
    loadValue((IDistributedVal)getValue());
}

public void add(GridBagHelper gb)
{
    gb.addRow(new Object[] {d_editor});
}

@Override
public void setModified(boolean modified)
{
    d_modified=modified;
    super.setModified(modified);
}

@Override
public boolean isModified()
{
    // Reports a change if either this panel's own flag or the base editor says so.
    return d_modified||super.isModified();
}

@Override
public boolean editValue()
{
    // Edits a copy of the value in a fresh verbose editor inside a modal dialog. This panel's
    // value changes only when OK is pressed.
    VerboseDistributedValEditor pnl=new VerboseDistributedValEditor(d_unit,true,d_range);
    guiDialog dlg=new guiDialog(SwingUtilities.getWindowAncestor(this),d_name,guiDialog.OK | guiDialog.CANCEL);
    applyButtonLabels(dlg);
    GridBagHelper bg=new GridBagHelper(dlg.getDialogPane());
    bg.addRow(new Object[] {pnl});
    bg.finalizeRows();
    pnl.setValue((IDistributedVal)getValue());
    int ok=dlg.doModal();
    if(ok==guiDialog.OK)
    {
        setValue((IDistributedVal)pnl.getValue());
        return true;
    }
    // Cancel or closing the dialog leaves the value untouched.
    return false;
}

@Override
public void loadValue(IDistributedVal c)
{
    FontMetrics fm=d_editor.getFontMetrics(d_editor.getFont());
    String str=format(c);
    // Long descriptions are shortened for the label. The full text goes to the tooltip only when
    // shortening changed it.
    String shortened=evdator.gui.guiUtil.shorten(str,100,fm);
    String lblStr="<html><a href=\"blank\">"+shortened+"</a></html>";
    d_editor.setText(lblStr);
    if(!str.equals(shortened))
        d_editor.setToolTipText(str);
    else
        d_editor.setToolTipText(null);
    // Every load counts as a change, including the first one from the constructor.
    setModified(true);
    revalidate();
}

@Override
protected IDistributedVal saveValue()
{
    // Edits are applied through setValue in editValue, so the current value is already the result.
    return (IDistributedVal)getValue();
}

/**
 * Formats the desired statistical value in string format.
 * @param curve    - the statistical value.
 * @return         - string format.
 */
@SuppressWarnings("unchecked")
public static String format(IDistributedVal curve)
{
    // A null curve stands for mixed values and is shown as "[mixed]".
    if(curve==null)
        return Intl.intl("[mixed]");
    String desc=guiCurveUtil.format(curve);
    return desc;
}
}
