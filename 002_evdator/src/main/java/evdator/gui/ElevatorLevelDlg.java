/*
 * Lets the user edit per-floor elevator timing in a five-column table: floor, delay, combined
 * open+close time, pickup time and discharge time. The constructor fills rows from the given map
 * sorted by each floor's working Z. The Reset button can refill columns 2 to 4 from a timing
 * model, using each elevator room's distance to the discharge room. validateData rejects partly
 * filled rows, and getLevelData turns complete rows back into LevelData, splitting the open+close
 * total evenly between open and close.
 */
package evdator.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.actions.CreateElevator;
import evdator.data.schematics.Floor;
import evdator.data.schematics.elevators.Elevator;
import evdator.data.schematics.elevators.ElevatorRoom;
import evdator.data.schematics.elevators.ITimingModel;

/**
 * Dialog for editing the level data for an elevator.
 */
public class ElevatorLevelDlg extends guiDialog
{
    private static final long serialVersionUID = -262599694019603607L;
    private final guiTable d_table;
    /**
     * Field initializers run before the constructor body, so the button already exists when
     * updateButtonBar places it in the button bar.
     */
    private final JButton d_btnReset = new JButton(Intl.intl("Reset..."));
    
    /**
     * Each key of data becomes one row. elevator may be null, in which case Reset only shows an
     * error.
     */
    public ElevatorLevelDlg(Window parent,
        Map<Floor, Elevator.LevelData> data, Elevator elevator)
    {
        super(parent, Intl.intl("Elevator Levels"),
            guiDialog.OK | guiDialog.CANCEL);
        updateButtonBar();
        setResizable(true);

        guiDefaultTableModel model = new guiDefaultTableModel(data.size(), 5,
            false, data.size(), false, 4);
        // Every column gets the UnitDouble class, then column 0 is set back to Floor. This lets
        // the class-based renderers and editors registered below pick the right columns.
        model.setColumnClass(UnitDouble.class);
        model.setColumnClass(0, Floor.class);
        
        List<Map.Entry<Floor, Elevator.LevelData>> sortedFloors =
            new ArrayList<>(data.entrySet());
        // Rows are sorted ascending by getWorkingZ, so row m holds the m-th entry in that order.
        Collections.sort(sortedFloors,
            (o1,o2) -> o1.getKey().getWorkingZ().compareTo(
                           o2.getKey().getWorkingZ()));
        
        for(int m=0; m<sortedFloors.size(); ++m)
        {
            Elevator.LevelData ls = sortedFloors.get(m).getValue();
            model.setValueAt(sortedFloors.get(m).getKey(), m, 0);
            // A null LevelData leaves columns 1 to 4 empty. validateData accepts such a row and
            // getLevelData leaves its floor out.
            if(ls != null)
            {
                model.setValueAt(ls.delay, m, 1);
                // Open and close are shown as one total that getLevelData halves. For example, 2 s
                // open and 4 s close come back as 3 s each.
                model.setValueAt(ls.openTime.add(ls.closeTime), m, 2);
                model.setValueAt(ls.pickupTime, m, 3);
                model.setValueAt(ls.dischargeTime, m, 4);
            }
        }
        
        d_table = new guiTable(model, 0);
        
        d_table.setDefaultRenderer(Floor.class, new DefaultTableCellRenderer() {
            private static final long serialVersionUID = -4522168946834984796L;

            @Override
            public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column)
            {
                super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);
                // Casts without a check, relying on the constructor having put a Floor in column 0
                // of every row.
                setText(((Floor)value).getName());
                return this;
            }
        });
        
        d_table.setDefaultRenderer(UnitDouble.class,
            new guiTable.UnitDoubleRenderer());
        // Entered times are taken in seconds.
        d_table.setDefaultEditor(UnitDouble.class,
            new guiTable.UnitDoubleEditor(SI.SECOND));

        // The floor column is read-only, so each row keeps the floor it was loaded with.
        d_table.setColumnEditable(0, false);
        d_table.getColumnModel().getColumn(0)
            .setHeaderValue(Intl.intl("Floor"));
        d_table.getColumnModel().getColumn(1)
            .setHeaderValue(Intl.intl("Delay"));
        d_table.getColumnModel().getColumn(2)
            .setHeaderValue(Intl.intl("Open+Close Time"));
        d_table.getColumnModel().getColumn(3)
            .setHeaderValue(Intl.intl("Pickup Time"));
        d_table.getColumnModel().getColumn(4)
            .setHeaderValue(Intl.intl("Discharge Time"));
        
        d_table.autoSizeColumns();

        d_btnReset.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Level data is only computed for a single elevator's discharge room.
                if(elevator == null)
                {
                    JOptionPane.showMessageDialog(
                        Application.getApp().getActiveFrame(),
                        Intl.intl("Cannot compute level data for multiple "+
                            "discharge floors.  Please reset elevators "+
                            "individually."),
                        Intl.intl("Selection error"),
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                guiDialog timingDlg = new guiDialog(
                    ElevatorLevelDlg.this, Intl.intl("Elevator Timing"),
                    guiDialog.OK | guiDialog.CANCEL);
                NewElevatorDlg.TimingPnl timingPnl = new NewElevatorDlg.TimingPnl();
                timingDlg.getDialogPane().add(timingPnl);
                // The timing panel starts from the model most recently used by CreateElevator.
                timingPnl.load(CreateElevator.getLastTimingModel());
                
                if(timingDlg.doModal() == guiDialog.OK)
                {
                    ITimingModel timMdl = timingPnl.save();
                    // If save yields null, the table is left untouched.
                    if(timMdl != null)
                    {
                        // Distances are measured between the minimum corners of each room's bounds
                        // and of the discharge room's bounds. For example, a room whose corner is
                        // 3.5 units from the base gets getTime(3.5) seconds.
                        Point3d basePt =
                            elevator.getDischargeRoom().getBounds().getMin();
                        // m advances once per room, so rooms fill rows 0, 1, 2 and so on in the
                        // order getDeepMembers returns them. The delay column is not touched.
                        int m=0;
                        for(ElevatorRoom er :
                            elevator.getDeepMembers(ElevatorRoom.class))
                        {
                            Point3d erPt = er.getBounds().getMin();
                            double dist = erPt.distance(basePt);
                            UnitDouble time = new UnitDouble(
                                timMdl.getTime(dist), SI.SECOND);

                            d_table.getModel().setValueAt(new UnitDouble(
                                timMdl.getOpenCloseTimes()[0] +
                                timMdl.getOpenCloseTimes()[1], SI.SECOND),
                                m, 2);
                            d_table.getModel().setValueAt(time, m, 3);
                            // The same travel time goes into both the pickup and the discharge
                            // column.
                            d_table.getModel().setValueAt(time, m, 4);
                            ++m;
                        }
                    }
                }
            }
        });

        JScrollPane tablesp = new JScrollPane(d_table);
        // Keeps the table's natural width but fixes the viewport height at 200 pixels.
        tablesp.setPreferredSize(
            new Dimension(tablesp.getPreferredSize().width,200));
        getDialogPane().add(tablesp, BorderLayout.CENTER);
    }

    /**
     * Replaces the inherited button bar with one row: Reset on the left, horizontal glue, then OK
     * and Cancel. OK is made the default button, so Enter triggers it.
     */
    private void updateButtonBar()
    {
        guiPanel buttonPanel = getButtonPanel();
        buttonPanel.removeAll();
        buttonPanel.setLayout(new GridBagLayout());
        buttonPanel.setBorder(
            BorderFactory.createEmptyBorder(6, 11, 11, 10));
        
        GridBagHelper gbh = new GridBagHelper(buttonPanel);
        gbh.addRow(
            d_btnReset, Box.createHorizontalGlue(), 1.0,
            getButton(guiDialog.OK), getButton(guiDialog.CANCEL));

        getRootPane().setDefaultButton(getButton(guiDialog.OK));
    }
    
    /**
     * Counts nulls in columns 1 to 4 of each row. Zero or four nulls are valid, and one to three
     * fail. For example, a row with only a delay has three nulls and is rejected. On the first bad
     * row, the row is selected if allowModify is set and a message is shown if showWarn is set.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if(!super.validateData(showWarn, allowModify))
            return false;
        
        for(int m=0; m<d_table.getModel().getRowCount(); ++m)
        {
            int emptyCount = 0;
            for(int n=1; n<5; ++n)
            {
                Object val = d_table.getModel().getValueAt(m, n);
                if(val == null)
                    ++emptyCount;
            }

            if(emptyCount > 0 && emptyCount < 4)
            {
                if(allowModify)
                {
                    d_table.setRowSelectionInterval(m, m);
                    d_table.setColumnSelectionInterval(1, 4);
                }
                if(showWarn)
                {
                    showInvalidEntryMessage(this,Intl.intl(
                        "Each row must be completely filled in or empty."));
                }
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Uses an IdentityHashMap, so floors are keyed by instance. A row is kept only when delay,
     * pickup and discharge are all set. After validateData passes, that also means openClose is
     * set. For example, an open+close total of 5 s becomes 2.5 s open and 2.5 s close, in the same
     * unit.
     */
    public Map<Floor, Elevator.LevelData> getLevelData()
    {
        Map<Floor, Elevator.LevelData> levelData = new IdentityHashMap<>();
        for(int m=0; m<d_table.getModel().getRowCount(); ++m)
        {
            Floor floor = (Floor)d_table.getModel().getValueAt(m, 0);
            UnitDouble delay = (UnitDouble)d_table.getModel().getValueAt(m, 1);
            UnitDouble openClose = (UnitDouble)d_table.getModel().getValueAt(m, 2);
            UnitDouble pickup = (UnitDouble)d_table.getModel().getValueAt(m, 3);
            UnitDouble discharge = (UnitDouble)d_table.getModel().getValueAt(m, 4);
            
            if(delay != null && pickup != null && discharge != null)
            {
                UnitDouble halfOpenClose = new UnitDouble(
                    openClose.getValueNoUnit() / 2.0, openClose.getUnit());
                levelData.put(floor, new Elevator.LevelData(
                    halfOpenClose, halfOpenClose, pickup, discharge, delay));
            }
        }
        
        return levelData;
    }
}
