package evdator.gui.stat;

import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.swing.JOptionPane;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiLabel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.gui.value.AValEditor;
import melvotra.units.UnitDouble;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.unitsystem.UnitSystem;

/**
 * Panel for editing a discrete distribution curve (a mapping of values to probability weights),
 * shown as a table of percentages and values.
 *
 * @param <T>  - the type being edited
 */
public class DiscreteCurveEditor<T extends IUrn<UnitDouble>> extends AValEditor<T>
{
private static final long serialVersionUID=5596382924189611784L;
private final guiTable d_table;
private final Unit d_unit;
/**
 * One-permit semaphore used as a non-blocking guard. While a load holds it, table events do not
 * write back into the value.
 */
private final Semaphore d_valLock=new Semaphore(1);
private final guiLabel d_sumDistriPercent;
    
/**
 * Constructor
 * @param unit  - the unit of the discrete curve's values
 */
public DiscreteCurveEditor(int unit)
{
    super(IUrn.class);

    UnitSystem us=EvdatorApp.getApp().getUnitSystem();
    d_unit=us.getUnit(unit);
    d_sumDistriPercent=new guiLabel();
    getSumDistriPercent().setForeground(Color.BLUE);
    String[] headers=new String[] {Intl.intl("%"),Intl.intl("Values")};
    guiTableEditor ed=new guiTableEditor(guiTableUtil.fixedColumnTable(
        headers,new Class<?>[] {Double.class,UnitDouble.class}),6);
    d_table=(guiTable)registerEd(ed.getTable());
    d_table.setNullValuesAllowed(false);
    
    // keep the value and the percentage total label in sync with the table
    d_table.getModel().addTableModelListener((e)->
    {
       // table changes made while a value is being loaded don't update the value
       if(d_valLock.tryAcquire())
       {
           updateValue();
           d_valLock.release();
       }
       updateSumDistriPercent();
    });
    d_table.getColumnModel().getColumn(1).
        setCellEditor(new guiTable.UnitDoubleEditor(d_unit));

    // set table column widths
    d_table.autoSizeColumns(700);
    d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
    d_table.getColumnModel().getColumn(1).setPreferredWidth(100);
    d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width,
        Math.max(300,d_table.getPreferredSize().height))); // at least 300 pixels tall

    GridBagHelper gb=new GridBagHelper(this);
    gb.addRow(new Object[] {ed});
    gb.addRow(new Object[] {getSumDistriPercent()});
}

public void add(GridBagHelper gb)
{
    gb.addRow(new Object[] {this,1.0});
}

/**
 * Load the new value, specified by the type T
 * @param value  - the new value to load 
 */
@Override
protected void loadValue(T value)
{
    // If the permit is already held, this call returns and leaves the table as it is.
    if(!d_valLock.tryAcquire())
        return;
    guiDefaultTableModel model=(guiDefaultTableModel)d_table.getModel();
    int count=model.getRowCount();
    // Rows are removed from last to first so the remaining indexes stay valid.
    for(int m=count-1;m>=0;m--)
        model.removeRow(m);

    if(value!=null)
    {
        Map<UnitDouble,Double> weights=value.getWeights();
        int ix=0;
        for(Map.Entry<UnitDouble,Double> entry:weights.entrySet())
        {
            // Weights are stored as fractions and shown as percentages, for example 0.25 becomes
            // 25.0. Values are converted to the editor's unit.
            model.setValueAt(100.0*entry.getValue(),ix,0);
            model.setValueAt(entry.getKey().convert(d_unit),ix,1);
            ix++;
        }
    }
    updateSumDistriPercent();
    // A freshly loaded table counts as unmodified.
    setModified(false);
    // Releasing the permit lets later user edits update the value again.
    d_valLock.release(); // table changes update the value again
}

/**
 * Save the editor's value.
 * @return  - the saved value, based on the content of the table.
 */
@SuppressWarnings("unchecked")
@Override
protected T saveValue()
{
    guiDefaultTableModel model=(guiDefaultTableModel)d_table.getModel();
    int rows=model.getRowCount();
    Map<UnitDouble,Double> vals=new HashMap<>();
    for(int row=0;row<rows;row++)
    {
        Double x=(Double)model.getValueAt(row,0);
        UnitDouble y=(UnitDouble)model.getValueAt(row,1);
        // Rows with an empty cell are skipped.
        if(x!=null && y!=null)
        {
            // Rows with the same value are merged by adding their weights. For example, two rows
            // of 30% and 20% for one value give a weight of 0.5.
            Double tempSum=(vals.containsKey(y))?(vals.get(y)):(0.0);
            tempSum+=(x/100.0);
            vals.put(y,tempSum);
        }
    }
    return (T)UrnUtil.newUrn(vals);
}

@Override
public boolean validateData(boolean showWarn,boolean allowModify)
{
    if(!super.validateData(showWarn,allowModify))
        return false;
    
    // test each % entry
    for(int m=0;m<d_table.getRowCount();m++)
    {
        Double val=(Double)d_table.getValueAt(m,0);
        // Empty percentage cells pass this check and add nothing to the total.
        if(val!=null && (val<0 || val>100.0))
        {
            if(showWarn)
            {
                String msg=Intl.intl("Each percentage must be >= 0 && <= 100.");
                d_table.flagInvalidCell(m,0,showWarn,allowModify,msg);
            }
            return false;
        }
    }

    // test total to sum to 100%
    double totalPercent=getTotalPercent();
    // The total must equal 100 within 1E-6. For example, 33.3 + 33.3 + 33.4 passes.
    if(!testOneHundredPercent(totalPercent))
    {
        if(showWarn)
        {
            JOptionPane.showMessageDialog(this,Intl.intl(
                "The total distribution must add to 100%."),
                Intl.intl("Invalid Distribution"),
                JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    return true;
}

/**
 * @return the sum total of all quantity percentages currently in the distribution
 */
private double getTotalPercent()
{
    double percent=0;
    for(int m=0;m<d_table.getModel().getRowCount();m++)
    {
        Double val=(Double)d_table.getValueAt(m,0);
        if(val!=null)
            percent+=val;
    }
    return percent;
}

/**
 * @return the label which displays the sum of distribution percentages
 */
public guiLabel getSumDistriPercent()
{
    return d_sumDistriPercent;
}

private void updateSumDistriPercent()
{
    double sum=getTotalPercent();
    Color c=(!testOneHundredPercent(sum))?(Color.RED):(Color.BLUE);
    getSumDistriPercent().setForeground(c);
    // The label rounds to whole percents, so a total of 99.6 shows as "100%" but in red.
    String text=String.format(Intl.intl("Total Distribution: %.0f%%"),sum);
    getSumDistriPercent().setText(text);
}

/**
 * @param sum  - the sum to evaluate
 * @return true if the percentages add up to 100, otherwise false
 */
private boolean testOneHundredPercent(double sum)
{
    return theUtil.eq(sum,100.0,1E-6);
}
}
