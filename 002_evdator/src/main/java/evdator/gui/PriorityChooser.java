/*
 * Lets the user pick an ordered priority list of objects of one type, drawn from the objects of
 * that type under a root composite that pass a filter. The panel shows the current list as a
 * clickable summary. Clicking it opens a modal table dialog holding every available object, with
 * the chosen ones first, where rows can be moved or re-sorted. Accepting a changed order stores it
 * as the new priority and marks the panel modified. Data events for the type rebuild the available
 * list and drop chosen objects that no longer qualify; a null priority list stands for a mixed
 * selection.
 */
package evdator.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Modifiable;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

public class PriorityChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver {
  private static final long serialVersionUID = 5777707841251118554L;

  private final EvdatorData d_data;
  private boolean d_modified = false; // initial state not modified
  private final JEditorPane d_editor;
  private final String d_desc, d_emptyDesc;
  private final Composite<? extends ICompElement> d_root;
  private final Class<T> d_clazz;
  
  /**
   * never null after construction; setFilter swaps it and rebuilds the available list
   */
  private Predicate<T> d_filter;
  private Comparator<T> d_sorter;
  // null means mixed
  private List<T> d_availObjs, d_objs;
  
  public PriorityChooser(EvdatorData data, String desc, String emptyDesc, Composite<? extends ICompElement> root,
      Class<T> clazz, Predicate<T> availFilter) {
    d_data = data;
    d_desc = desc;
    d_emptyDesc = emptyDesc;
    d_root = root;
    d_clazz = clazz;
    // the shared name comparator is raw-typed, so it is cast to this chooser's element type; it
    // orders objects by name, ignoring case
    d_sorter = (Comparator<T>)ObjSorter.INSTANCE;
    d_objs = Collections.emptyList(); // empty, not null (null means mixed)
    // a missing filter becomes one accepting every object of the class, so getAllAvailableObjs can
    // call d_filter without a null check
    d_filter = availFilter == null ? Filters.acceptAll(clazz): availFilter;
    
    d_editor = guiUtil.newHTMLLabel();
    d_editor.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // reacts only to a full activation, not hover, and only while the label is enabled;
        // updateDesc adds the link only when there are available objects
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && d_editor.isEnabled()) {
          edit();
        }
      }
    });

    GridBagHelper gb = new GridBagHelper(this);
    gb.addRow(d_editor, 1.0);
    gb.finalizeRows();

    // registering before the first updateAvailable fills the label in right away, and later events
    // for the element class keep it current
    d_data.getEvents().addObserver(this);
    updateAvailable();
  }
  
  /**
   * re-sorts the available list at once; the same comparator drives the dialog's Sort top-down
   * button
   */
  public void setSorter(Comparator<T> sorter) {
    d_sorter = sorter;
    
    updateAvailable();
  }
  
  private void edit() {
    // full priority will always have the priority ones first then any others added in
    // the order of the available objects
    List<T> fullPriority = new ArrayList<T>(d_availObjs.size());
    // a mixed selection (null) contributes nothing, so the dialog starts from the sorted available
    // list alone
    if (d_objs != null) {
      fullPriority.addAll(d_objs);
    }
    // e.g. priority [C, A] with available [A, B, C] gives [C, A, B]
    for (T obj: d_availObjs) {
      if (d_objs != null && d_objs.contains(obj)) {
        continue;
      }
      fullPriority.add(obj);
    }
    
    // the dialog is parented to whatever window holds this panel; getAncestorOfClass gives null if
    // there is none
    Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
    EditDlg<T> dlg = new EditDlg<T>(parent, d_desc, d_root, d_clazz, d_sorter, fullPriority);
    if (dlg.doModal() != guiDialog.OK) {
      return;
    }
    
    
    List<T> result = dlg.get();
    // list equality is order-sensitive, so only a real reorder counts; accepting an unchanged
    // order leaves the priority and the modified flag alone
    if (result.equals(fullPriority)) {
      return; // nothing changed
    }
    
    // change to new full priority
    setPriority(result);
    // must come after setPriority, which resets d_modified to false
    d_modified = true;
    // reports the edit through getComm() once the new priority and the flag are in place
    getComm().touch(this);
  }

  @Override
  public void update(Events events) {
    // only events touching the chosen element class trigger a rebuild
    if (events.isAffected(d_clazz)) {
      updateAvailable();
    }
  }
  
  /**
   * updateDesc reads d_availObjs, so this must have run before the label can be drawn; the
   * constructor calls it for that reason
   */
  public void updateAvailable() {
    d_availObjs = getAllAvailableObjs();
    
    // prune out elements that are no longer in the available elements (i.e. the floor was deleted)
    if (d_objs != null && !d_objs.isEmpty()) {
      // copied first so retainAll does not change the list passed to setPriority, which the caller
      // may still hold
      d_objs = new ArrayList<T>(d_objs);
      d_objs.retainAll(d_availObjs);
    }
    updateDesc();
  }

  @Override
  public void setModified(boolean modified) {
    d_modified = modified;
    // keeps the local flag and the superclass's state in step
    super.setModified(modified);
  }

  @Override
  public boolean isModified() {
    return d_modified;
  }

  public void setFilter(Predicate<T> filter) {
    // null means accept all, as in the constructor
    if (filter == null) {
      filter = Filters.<T>acceptAll();
    }
    // identity check, so passing the same filter instance again skips the rebuild even if its
    // behaviour has changed
    if (d_filter == filter) {
      return;
    }
    d_filter = filter;
    updateAvailable();
  }
  
  private List<T> getAllAvailableObjs() {
    List<T> all = new ArrayList<T>();
    // members of d_clazz from the root are kept when the filter accepts them, then ordered by
    // d_sorter
    for (T obj: d_root.getDeepMembers(d_clazz)) {
      if (d_filter.test(obj)) {
        all.add(obj);
      }
    }
    Collections.sort(all, d_sorter);
    
    return all;    
  }
  
  /**
   * stores the list as given, without pruning against the available objects, and clears the
   * modified flag; pass null for mixed or an empty list for none
   */
  public void setPriority(List<T> objs) {
    d_objs = objs;
    updateDesc();
    d_modified = false;
  }
  
  /**
   * returns the stored list itself, or null when mixed
   */
  public List<T> getPriority() {
    return d_objs;
  }
  
  private static class ObjSorter<T extends IMerlinObj> implements Comparator<T> {
    public final static ObjSorter<?> INSTANCE = new ObjSorter<>();
    
    @Override
    public int compare(T o1, T o2) {
      // e.g. "alpha" sorts before "Beta" because case is ignored
      return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
    }
  }

  // ////////////////////////////////////////////////////////////////////
  // Description controls

  protected void updateDesc() {
    String desc = null;
    if (d_objs == null) { // mixed
      desc = Intl.intl("[mixed]");
    } else if (d_objs.isEmpty()){
      desc = "[" + d_emptyDesc + "]";
    } else {
      List<T> objList = d_objs;
      desc = "";
      // e.g. [Lobby, Roof] becomes "Lobby; Roof"
      for (T obj: objList) {
        if (!desc.isEmpty()) {
          desc += "; ";
        }
        desc += MerlinUtil.getName(obj);
      }
    }
    FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
    // shortened by guiUtil.shorten against the label's font metrics with a limit of 100; when that
    // changes the text, the full text goes to the tooltip
    String displayDesc = guiUtil.shorten(desc, 100, fm);
    boolean isShortened = !displayDesc.equals(desc);
    // the summary is a link only when there is something to choose from; with no available objects
    // it stays plain text and cannot open the dialog
    if (!d_availObjs.isEmpty()) {
      displayDesc = "<html><a href=\"blank\">" + displayDesc + "</a></html>";
    }
    d_editor.setText(displayDesc);
    if (isShortened) {
      d_editor.setToolTipText(desc);
    } else {
      d_editor.setToolTipText(null);
    }
  }
  
  /**
   * modal editor over a one-column table whose model starts with one row per object in the list
   * passed in
   */
  private static class EditDlg<T extends IMerlinObj> extends guiDialog {
    private static final long serialVersionUID = -6860102906872540439L;

    private final Composite<? extends ICompElement> d_root;
    private final guiTable d_table;

    public EditDlg(Window parent, String desc, Composite<? extends ICompElement> root, Class<T> type, Comparator<T> sorter,
        List<T> priority) {
      super(parent, desc, guiDialog.OK | guiDialog.CANCEL);
      setResizable(true);
      d_root = root;

      JButton up = new JButton(Intl.intl("Move Up"));
      up.addActionListener(new PriorityButtonListener(-1));
      JButton down = new JButton(Intl.intl("Move Down"));
      down.addActionListener(new PriorityButtonListener(+1));
      JButton sortDown = new JButton(Intl.intl("Sort top-down"));
      sortDown.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // reads the current rows, orders them with the chooser's sorter and writes them back,
          // discarding manual moves
          List<T> objs = get();
          Collections.sort(objs, sorter);
          set(objs);
        }
      });
      
      guiDefaultTableModel model = new guiDefaultTableModel(priority.size(), 1, false, priority.size(), false, 1);
      model.setColumnClass(type);
      d_table = new guiTable(model, 16);
      d_table.getColumnModel().getColumn(0).setHeaderValue(desc);
      d_table.setDefaultRenderer(type, new DefaultTableCellRenderer() {
        private static final long serialVersionUID = 6588290907242155103L;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
          super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

          // cells show the object's name rather than its toString
          setText(MerlinUtil.getName((IMerlinObj) value));
          return this;
        }

      });
      // cells are read-only, so order changes only through the buttons
      d_table.setColumnEditable(0, false);

      JScrollPane sp = new JScrollPane(d_table);

      GridBagHelper gb = new GridBagHelper(getDialogPane());
      gb.addFilledRow(sp);
      gb.addRow(up, GridBagHelper.Anchor.CENTER, down, GridBagHelper.Anchor.CENTER);
      gb.addRow(sortDown, 0, GridBagHelper.Anchor.CENTER);
      gb.finalizeRows();

      set(priority);
      d_table.autoSizeColumns();
      // keeps the computed width but fixes the preferred height at 200
      sp.setPreferredSize(new Dimension(sp.getPreferredSize().width, 200));

      // the move buttons are enabled only while a row is selected, so the move listener can read
      // selRows[0]
      d_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

        @Override
        public void valueChanged(ListSelectionEvent e) {
          updateButtonStates(up, down);
        }

      });

      updateButtonStates(up, down);
    }

    private class PriorityButtonListener implements ActionListener {
      private final int d_dir; // +1 or -1

      public PriorityButtonListener(int dir) {
        d_dir = dir;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // get items to edit
        List<T> priority = get();

        int[] selRows = d_table.getSelectedRows();
        Arrays.sort(selRows);
        // index in the list with the selection removed. Up inserts before the row above the first
        // selected one. Down inserts after the row below the last selected one: rows 2 and 3 of
        // six moving down give 3 - 2 + 2 = 3, after old row 4; moving up gives 1
        int insertIx = d_dir == -1 ? (selRows[0] - 1) : ((selRows[selRows.length - 1] - selRows.length) + 2);
        // clamps to 0 up to size minus selection count, so a block already at the top or bottom
        // stays put
        if (insertIx < 0) {
          insertIx = 0;
        } else if (insertIx >= (priority.size() - selRows.length)) {
          insertIx = priority.size() - selRows.length;
        }
        // non-adjacent selected rows are gathered into one block, in table order
        List<T> modObjs = new ArrayList<T>(selRows.length);
        for (int selRow : selRows) {
          modObjs.add(priority.get(selRow));
        }

        // modify list
        priority.removeAll(modObjs);
        // removeAll drops the selection by equality before the block is reinserted at insertIx
        priority.addAll(insertIx, modObjs);

        // put back in data
        set(priority);

        // make sure selection is still matching
        d_table.setRowSelectionInterval(insertIx, insertIx + modObjs.size() - 1);
      }

    }

    private void updateButtonStates(JButton up, JButton down) {
      boolean enabled = d_table.getSelectedRowCount() > 0;
      up.setEnabled(enabled);
      down.setEnabled(enabled);
    }

    /**
     * writes from row 0 onward; rows beyond the list's length keep their old values
     */
    public void set(List<T> priority) {
      guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
      for (int m = 0; m < priority.size(); m++) {
        model.setValueAt(priority.get(m), m, 0);
      }
    }

    /**
     * returns a fresh list each call, so callers can reorder it without touching the table
     */
    public List<T> get() {
      // get items to edit
      List<T> newPriority = new ArrayList<T>(d_table.getModel().getRowCount());
      for (int m = 0; m < d_table.getModel().getRowCount(); m++) {
        @SuppressWarnings("unchecked")
        T obj = (T) d_table.getModel().getValueAt(m, 0);
        newPriority.add(obj);
      }
      return newPriority;
    }

  }

}
