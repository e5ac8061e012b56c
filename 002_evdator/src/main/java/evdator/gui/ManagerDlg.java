package evdator.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import melvotra.gui.DlgListener;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.Delete;
import evdator.actions.NewObject;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IRestorable;
import evdator.data.EvdatorData;

/**
 * Dialog with a list of managed elements on the left, an editor for the selected one on the right
 * and an optional editor for the manager itself on top. It observes list selection, the item
 * editor and the application's data events, so edits, selection and list contents stay in step.
 */
public class ManagerDlg<T extends ICompElement, MgrT extends ManagerDlg.IManager<T>> extends guiDialog
    implements ListSelectionListener, DlgListener, Observer, ActionListener, IEventObserver
{
  private static final long serialVersionUID = -6801201917913411572L;
  
  private final guiPanel  d_mgrEdPanel;
  private final guiPanel  d_actPanel;
  private final guiPanel  d_edPanel;
  private final ListCellRenderer<?> d_ren;
  
  public static final String KEY = "KEY";
  
  /** Currently edited manager */
  private MgrT            d_mgr; 
  private final RecordList   d_recs;
  private IEditor<T> d_editor;
  private IEditor<MgrT> d_mgrEditor;
  private EvdatorData  d_md;
  /**
   * Index of the list item currently loaded into d_editor, or -1 when the editor holds none.
   * valueChanged compares the new selection against it to decide whether to prompt and reload.
   */
  protected int     d_edix;
  /** Type of objects managed by this ManagerDlg */
  private final Class<T> d_clazz;
  /**
   * Subclasses must fill this with at least three actions before any selection change, because
   * updateActions indexes positions 0 to 2.
   */
  protected Action[] d_actions;
  
  
  
  protected ManagerDlg(JFrame owner, String title, Class<T> clazz)
  {
    super(owner, title, guiDialog.OK | guiDialog.APPLY | guiDialog.CANCEL);
    d_clazz = clazz;
    EvdatorApp.getApp().getData().getEvents().addObserver(this);
    d_mgr = null;
    d_editor = null;
    d_mgrEditor = null;
    d_md = null;
    d_ren = new ManagedListCellRen();
    d_recs = new RecordList();
    d_recs.addListener(this);
    d_edix = -1;
    
    addDlgListener(this);
    
    ManagerDlg<T, MgrT>.CloseListener closeLis = new CloseListener();
    // unregister Esc key action from cancelListener, then register close listener.
    KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    // Esc would otherwise trigger the base dialog's cancel handling; Esc and the window close
    // button both go through CloseListener instead.
    getRootPane().unregisterKeyboardAction(ks);
    getRootPane().registerKeyboardAction(closeLis, ks, 
                                    JComponent.WHEN_IN_FOCUSED_WINDOW);
    // With DO_NOTHING_ON_CLOSE and the base cancel listener removed, closing the window only fires
    // CLOSE, so closePressed can still ask about unsaved changes.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    removeWindowListener(super.d_cancelListener);
    addWindowListener(closeLis);
    
    // doc and split pane
    Container content = getDialogPane();
    content.setLayout(new BorderLayout());
    d_mgrEdPanel = new guiPanel(new GridBagLayout());
    guiPanel panel = new guiPanel(new GridBagLayout());
    d_edPanel = new guiPanel(new GridBagLayout());
    d_actPanel = new guiPanel(new GridBagLayout());
    // add empty space in the last row of the action panel, place the
    // list and the action panel below each other
    GridBagUtil.add(d_actPanel, Box.createGlue(),
                    0, 100, 1, 1, 0, 0, 0, 0, 0, 1.0, 1.0);
    GridBagUtil.add(panel, d_recs,
                    0, 0, 1, 1, 0, 0, 12, 0, 1, 1.0, 1.0);
    GridBagUtil.add(panel, d_actPanel,
                    0, 1, 1, 1, 0, 0, 0, 0, 1, 1.0, 0.0);
    InvisibleSplitPane splitPane = new InvisibleSplitPane(
                                    JSplitPane.HORIZONTAL_SPLIT, true,
                                    panel, d_edPanel);
    splitPane.setDividerSize(12);
    content.add(d_mgrEdPanel,
                                  BorderLayout.NORTH); 
    content.add(splitPane,
                                  BorderLayout.CENTER); 
    setResizable(true);
  }
  
  
  public EvdatorData getMerlinData()
  {
    return d_md;
  }
  
  
  /**
   @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent evt)
  {
    d_status = guiDialog.CLOSE;
    fireButtonPressed(guiDialog.CLOSE);
  }
  
  
  /**
   Returns RecordList handled by this ManagerDlg.
   
   */
  public ManagerDlg<T, MgrT>.RecordList getList()
  {
    return d_recs;
  }
  
  
  /**
   Makes sure modifications are resolved before a new element is loaded into
   the editor, e.g. by a new material.
   
   @return false if modifications couldn't be resolved.
   */
  protected final boolean preSave()
  {
    // Requires init() to have run, since d_editor is null until then.
    if (d_editor.isModified()) {
      final int opt = showConfirm();
      // Cancel and a dismissed dialog (CLOSED_OPTION) both count as unresolved, so the caller
      // aborts.
      if (opt != JOptionPane.YES_OPTION && opt != JOptionPane.NO_OPTION) {
        return false;
      }
      else if (opt == JOptionPane.YES_OPTION) {
        return handleYes();
      }
      else {
        // NO case: discard the modifications by reloading the edited item.
        d_editor.init(getList().getItem(d_edix));
      }
    }
    return true;
  }
  
  
  /**
   Keep consistency between list on left and edited item.
   */
  @Override
  synchronized public void valueChanged(ListSelectionEvent e)
  {
    // Synchronized and skips intermediate drag events; only the final selection is handled.
    if (e.getValueIsAdjusting())
      return;
    
    try {
      int ix = getList().getSelectedIx();
      // A re-entrant call made by handleCancel's select(d_edix) lands here and stops, because the
      // selection is back at d_edix.
      if (d_edix == ix) {
        return;
      }
      // The size check discards a stale d_edix left over from a list that has since shrunk, so
      // showConfirm never reads past the end.
      if (-1 < d_edix && d_edix < d_mgr.size() && // implies size() != 0
          d_editor.isModified()) {
        switch (showConfirm()) {
          case JOptionPane.YES_OPTION:
            // revert selection if validation failed
            boolean isValid = handleYes();
            if (!isValid) {
              handleCancel();
              return;
            }
            break;
  
          case JOptionPane.NO_OPTION:
            // just set the selection to the new selection
            break;
  
          // CLOSED_OPTION falls here as well and is treated as Cancel.
          default:
          case JOptionPane.CANCEL_OPTION:
            // revert selection
            handleCancel();
            return;
        }
        
        handleNo(ix);
        d_edix = ix;
      }
      else if(ix>-1) {
        d_edix = ix;
        handleNo(ix);
      }
      else {
        d_edix = ix;
        d_editor.init(null);
      }
    }
    finally {
      // Runs on every path, including the early returns, so the action enabled states always match
      // the final selection.
      updateActions();
    }
  }
  
  
  /**
   Makes sure editor shows valid data.
   
   @return False if editor doesn't contain valid data.
   @param d_showFocus If not valid show editor and select invalid field
   @param allowModify if true, allow validate() to modify the edited (temporary) data object.
   */
  protected boolean validateEditor(IEditor<T> editor, boolean d_showFocus, boolean allowModify)
  {
    return editor.getEditorPanel().validateData(d_showFocus, allowModify);
  }
  
  
  protected boolean handleYes()
  {
    T edObj = getList().getItem(d_edix);
    // Shows the invalid field and lets validation adjust the temporary data before commit.
    if (!validateEditor(d_editor, true, true)) { 
      // reset selection, keep editor
      d_recs.select(d_edix);
      return false;
    }
    commit(edObj);
    
    return true;
  }
  
  
  protected void handleNo(int ix)
  {
    // An ix of -1 clears the editor with init(null) rather than reading the list.
    d_edix = ix;
    T edItem;
    if (d_edix >-1)
        edItem = getList().getItem(d_edix);
    else edItem = null;
    d_editor.init(edItem);
  }
  
  
  /** Is also called when it's save time and user clicks Cancel which means
   * he doesn't want to save. */
  protected void handleCancel()
  {
    // reset selection
    d_recs.select(d_edix);
  }


  public int showConfirm()
  {
    // Requires d_edix to point at an existing item.
    T edObj = getList().getItem(d_edix);
    String msg = Intl.intl("Save changes to: ") 
      + d_mgr.describe(edObj)
      + Intl.intl("?");
    return JOptionPane.showConfirmDialog(this, msg);
  }
  
  
  public void okPressed()
  {
    // Save changes to edited object in d_recs
    applyPressed();
  }
  
  
  public void resetPressed()
  {
  }
  
  
  public void helpPressed()
  {
  }
  
  
  public void cancelPressed()
  {
  }
  
  
  public void closePressed()
  {
    if (d_editor.isModified()) {
      // show confirm dialog and save or cancel.
      switch (showConfirm()) {
      case JOptionPane.YES_OPTION:
        // handleNo on the same index reloads the committed object, which clears the editor's
        // modified state before hiding.
        if (handleYes()) {
          handleNo(d_edix);
          setVisible(false);
        }
        else {
          // revert selection
          handleCancel();
        }
        break;

      case JOptionPane.NO_OPTION:
        handleNo(d_edix);
        setVisible(false);
        break;

      default:
      case JOptionPane.CANCEL_OPTION:
        // revert selection
        handleCancel();
        break;
      }
      return;
    }
    setVisible(false);    
    return;
  }
  
  
  private void commit(T edObj)
  {
    // The editor commit is bracketed by pauseUpdates and resumeUpdates on the data.
    d_md.pauseUpdates();
    d_editor.commit(edObj);
    d_md.resumeUpdates();
  }
  
  
  /**
   Commits the editor's modifications into the selected list item and the
   manager editor's modifications into the manager.
   */
  public void applyPressed()
  {
    d_md.pauseUpdates();

    boolean modified = d_editor.isModified();
    if (modified) {
      // Commits into the current list selection, which equals d_edix once valueChanged has
      // settled.
      int ix = getList().getSelectedIx();
      
      T edObj = getList().getItem(ix);
      
      d_editor.commit(edObj);
      // Repaints so the row shows its new description and drops the italic modified marker.
      getList().repaint();
    }

    if (d_mgrEditor != null && d_mgrEditor.isModified()) {
      d_mgrEditor.commit(d_mgr);
    }
    
    d_md.resumeUpdates();
  }
  

  @Override
  public boolean validateData(boolean d_showFocus, boolean allowModify)
  {
    // Short-circuit: the manager editor is validated only after the item editor passes, so at most
    // one editor grabs focus.
    return validateEditor(d_editor, d_showFocus, allowModify)
      && (d_mgrEditor == null 
          || d_mgrEditor.getEditorPanel().validateData(d_showFocus, allowModify));
  }
  

  /**
   Initializes the dialog without a manager editor.
   
   @param md data the managed elements belong to.
   @param mgr Manager determining the entries to display.
   @param ed Editor for the selected entry.
   @param actions Actions shown as buttons below the list.
   */
  protected void init(EvdatorData md, MgrT mgr, IEditor<T> ed, Action[] actions)
  {
    init(md, mgr, ed, null, actions);
  }
    
  /**
   Initializes the dialog with the given manager, editors and actions.
   */
  protected void init(EvdatorData md, MgrT mgr, IEditor<T> ed, IEditor<MgrT> mgrEditor, Action[] actions)
  {
    d_md = md;
    // Detaches from the previous editor so its change notifications stop repainting this list.
    if (d_editor != null)
      d_editor.removeObserver(this);
    d_mgr = mgr;
    d_editor = ed;
    d_mgrEditor = mgrEditor;
    
    // Filling the model can already select index 0 and fire valueChanged, using the d_editor
    // assigned just above.
    d_recs.setModel(mgr, d_ren);
    if(d_mgrEditor != null) {
      d_mgrEditor.init(d_mgr);
    }
    // invalidate selection to make sure init editor with first item
    d_edix = -1;
    if (d_mgr.size() > 0) {
      d_recs.select(0); //Causes valueChanged() to be called and d_edix to be initiated.
    }
    
    // add action buttons to left
    d_actPanel.removeAll();
    for (int i=0; i<actions.length; i++) {
      int ix = 0;
      while(true) {
        // Looks up KEY, KEY1, KEY2 and so on, stopping at the first missing one. DeleteAction, for
        // example, binds Delete under KEY and Backspace under KEY1.
        String key = (ix == 0) ? KEY : KEY+ix;
        ix++;
        KeyStroke k = (KeyStroke)actions[i].getValue(key);
        if (k == null)
          break;
        d_recs.d_list.getActionMap().put("released", actions[i]);
        d_recs.d_list.getInputMap().put(k, "released");
      }
      JButton actBtn = new JButton(actions[i]);
      // Leaves a 6 pixel gap under every button except the last.
      int bottom = (i == actions.length-1) ? 0 : 6;
      GridBagUtil.add(d_actPanel, actBtn,
                      0, i, 1, 1, 0, 0, bottom, 0, 2, 1.0, 0.0);
    }
    
    // add manager editor to top
    d_mgrEdPanel.removeAll();
    if(d_mgrEditor != null) {
      GridBagUtil.add(d_mgrEdPanel, d_mgrEditor.getEditorPanel(),
          0, 0, 1, 1, 0, 0, 12, 0, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST);
    }
    
    // add editor to right.
    d_edPanel.removeAll();
    GridBagUtil.add(d_edPanel, d_editor.getEditorPanel(),
                    0, 0, 1, 1, 0, 0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST);
    d_editor.addObserver(this);
    
    pack();
  }


  /**
   Is called when the current editor's data set has changed.
   Calls repaint on the data list to reflect the changed entry's new name
   in that entry.
   
   @see java.util.Observer#update(java.util.Observable, java.lang.Object)
   */
  @Override
  public void update(Observable o, Object arg)
  {
    d_recs.repaint();
  }
  
  
  /**
   Returns collection of elements to be added to d_recs presentation. 
   mgr is not modified but considered a const param
   @param manager can be considered const.
   */
  protected Collection<? extends T> getModelColl(MgrT manager)
  {
    // Subclasses may override to change which elements the list shows or their order; the result
    // is iterated once per refresh.
    return manager.getSorted();
  }


  /**
   * Supplies the list contents and the text shown for each element, both in the list and in the
   * save prompt.
   */
  public interface IManager<T>
  {
    int size();

    String describe(T p0);

    Collection<T> getSorted();
  }


  /**
   * List panel that forwards selection changes to its own listeners. It can suppress the changes
   * caused by refilling the model, and it re-notifies on explicit select calls.
   */
  public class RecordList extends guiPanel  implements ListSelectionListener
  {
    private static final long serialVersionUID = -1017895551275946059L;
    private final JList<T> d_list;
    private final JScrollPane d_jsp;
    private final List<ListSelectionListener> d_listeners;
    
    private boolean d_suppressNotify;
    
    
    public RecordList()
    {
      super();
      
      d_list = new JList<T>();
      d_list.addListSelectionListener(this);
      d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      d_jsp = new JScrollPane(d_list);
      d_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      d_jsp.setPreferredSize(new Dimension(120, 180));
      setLayout(new BorderLayout());
      add(d_jsp, BorderLayout.CENTER);

      d_suppressNotify = false;
      d_listeners = new ArrayList<ListSelectionListener>();
    }
    
    
    /**
     Returns  the currently selected item in this list 
     or null if none is selected.
     */
    public T getSelectedItem()
    {
      return d_list.getSelectedValue();
    }
    
    
    /**
     Returns  the currently selected item index in this list 
     or -1 if none is selected.
     */
    public int getSelectedIx()
    {
      return d_list.getSelectedIndex();
    }
    
    
    /**
     Gets item at given position in the list. ix must be in range of the list.
     */
    public T getItem(int ix)
    {
      return d_list.getModel().getElementAt(ix);
    }
    
    
    public JList<T> getItems()
    {
      return d_list;
    }
    
    
    public void select(int ix)
    {
      // The JList fires nothing when the index is unchanged, so listeners are notified explicitly.
      // A real change may therefore reach them twice; ManagerDlg ignores the second call via its
      // d_edix check.
      d_list.setSelectedIndex(ix);
      // notify listeners of the new selection
      valueChanged();
    }
    
    
    public void select(T obj)
    {
      d_list.setSelectedValue(obj, true);
      // notify listeners of the new selection
      valueChanged();
    }
    
    
    /**
     Clears list and fills in MgrT mgr's elements.
     */
    @SuppressWarnings("unchecked")
    public void setModel(MgrT mgr, ListCellRenderer<?> ren)
    {
      // need this cast due to generics weakness
      d_list.setCellRenderer((ListCellRenderer<? super T>)ren);
      d_list.setModel(new DefaultListModel<T>());
      updateModelView(mgr);
    }
    
    
    /**
     Clears list and fills in MgrT mgr's elements. Keeps old selection.
     */
    public void updateModelView(MgrT mgr)
    {
      @SuppressWarnings("unchecked")
      DefaultListModel<T> model = (DefaultListModel<T>)d_list.getModel();
      T selected = d_list.getSelectedValue();
      int scrIx = d_jsp.getVerticalScrollBar().getValue();
      
      // Clearing and refilling would otherwise push transient selections, such as none, to the
      // dialog, which could reset the editor or prompt mid-refresh.
      d_suppressNotify = true;
      model.clear();
      for (T obj : getModelColl(mgr)) {
        model.addElement(obj);
      }
      d_suppressNotify = false;
      
      // set old scroll position & make old selection
      int newScrIx = Math.min(scrIx, d_jsp.getVerticalScrollBar().getMaximum());
      d_jsp.getVerticalScrollBar().setValue(newScrIx);
      // The old selection is matched by element, so it survives reordering. When it is gone,
      // including when nothing was selected, index 0 is selected and listeners are notified.
      if (model.contains(selected))
        d_list.setSelectedValue(selected, false /*Don't scroll, since we've set*/);
      else d_list.setSelectedIndex(0);
    }
    
    
    public void addListener(ListSelectionListener listener)
    {
      d_listeners.add(listener);
    }
    
    
    public void removeListener(Object obj)
    {
      d_listeners.remove(obj);
    }
    
    
    /**
     Creates a new ListSelectionEvent with this RecordsList as source at the
     current selection index position and calls valueChanged();
     */
    private void valueChanged()
    {
      int newIx = d_list.getSelectedIndex();
      // Marked as not adjusting, so ManagerDlg.valueChanged does not skip it.
      ListSelectionEvent evt = new ListSelectionEvent(this, newIx, newIx, false);
      valueChanged(evt);
    }


    /**
     Forwards event to all listeners registered for this event.
     */
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
      if (d_suppressNotify)
        return;

      for (ListSelectionListener listener : d_listeners) {
        listener.valueChanged(e);
      }
    }


    public int getNumItems()
    {
      return d_list.getModel().getSize();
    }
  }


  /**
   Renderer for the list of managed elements.
   Not static so it can access the ManagerDlg members.
   */
  private class ManagedListCellRen extends DefaultListCellRenderer
  {
    private static final long serialVersionUID = -414623608016210827L;
    
    private final Font d_italic;
    private final Font d_plain;
    
    
    public ManagedListCellRen()
    {
      super();
      d_italic = new Font("SansSerif", Font.ITALIC, 11);
      d_plain = new Font("SansSerif", Font.PLAIN,  11);
    }
    

    /**
     Shows the manager's description of each item.
     
     @see javax.swing.ListCellRenderer#getListCellRendererComponent(JList, Object, int, boolean, boolean)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Component getListCellRendererComponent(JList<?> list, Object value, 
                  int index, boolean isSelected, boolean cellHasFocus)
    {
      // Passes the manager's description instead of the element, so the default renderer shows
      // that text. It needs d_mgr and d_editor, which the list only contains items after init has
      // set.
      Component c = super.getListCellRendererComponent(list, 
          d_mgr.describe((T)value), index, isSelected, cellHasFocus);
      
      // change to italic if modified, default font otherwise
      if (index == d_edix && d_editor.isModified())
        c.setFont(d_italic);
      else c.setFont(d_plain);
      
      return c;
    }
  }


  /**
   Adapter for ActionListener (ESC press) and WindowListener (window closing)
   */
  private class CloseListener extends WindowAdapter implements ActionListener
  {

    /**
     (Called when user hits Esc)
     
     @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      close();
    }


    /**
     
     @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
     */
    @Override
    public void windowClosing(WindowEvent e)
    {
      close();
    }
    
    
    private void close()
    {
      // signal cancel for this dialog
      d_status = guiDialog.CLOSE;
      fireButtonPressed(guiDialog.CLOSE);
    }
  }
  
  
  /** Deletes the currently selected element. */
  protected class DeleteAction extends guiAction
  {
    private static final long serialVersionUID = 719780049719631796L;

    public DeleteAction()
    {
      super(Intl.intl("Delete..."));
      // The trailing true binds the key on release.
      putValue(KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
      // and make the Backspace key delete the item as well
      putValue(KEY+1, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0, true));
    }


    @Override
    public void actionPerformed(ActionEvent evt)
    {
      final int ix = getList().getSelectedIx();
      // Requires a selection; ix is captured before the delete runs.
      final T sm = getList().getItem(ix);
      AMerlinOp op = new AMerlinOp() {
        @Override
        public void run(EvdatorApp app, EvdatorData md) {
          Delete.uiDelete(EvdatorApp.getApp(), getMerlinData(),
              Arrays.asList(new ICompElement[] {sm}), 
              true); 

          md.ui(() -> {
            // The list is refreshed only when the element no longer has a parent, that is when the
            // delete actually took place.
            if (d_md.hierarchy.getParent(sm) == null) {
              // Removed from the hierarchy: refresh this manager's list.
              getList().updateModelView(d_mgr);
              // The deleted item's pending edits are dropped so the following selection change
              // does not prompt to save them.
              d_editor.getEditorPanel().setModified(false);
              // The previous neighbour is selected. Deleting index 3 selects 2; deleting index 0
              // with items left selects the new index 0; deleting the only item gives -1 and
              // clears the editor.
              int newIx;
              if (ix-1 < 0 && d_mgr.size() > 0) // first item deleted and others left
                newIx = 0;
              else newIx = ix-1;
              getList().select(newIx);
              // selection index unchanged, so load the new item explicitly
              if (newIx == ix && getList().getNumItems() > 0) { 
                d_editor.init(getList().getItem(newIx));
              }
            }
          });
        }
      };
      UIHook.run(ManagerDlg.this, "ManagerDlg.DeleteAction.actionPerformed", op, 0);
    }
  }
  
  
  public Action newAction(ActionListener listener)
  {
    return new NewAction(listener);
  }


  public class NewAction extends AbstractAction
  {
    private static final long serialVersionUID = -3567948025907869533L;
    
    /** Listener invoked once pending modifications are resolved. */
    private final ActionListener d_listener;

    
    public NewAction(ActionListener listener)
    {
      super(Intl.intl("New..."));
      d_listener = listener;
    }
    
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Make sure modifications are resolved 
      // and new elems can be loaded into the list
      if (!preSave()) {
        return;
      }
      // Runs only after pending edits were saved or discarded.
      d_listener.actionPerformed(e);
    }
  }
  
  
  protected class RenameAction extends AbstractAction
  {
    private static final long serialVersionUID = 6934870752462657989L;

    private final Object d_propName;
    private final String d_newMsg;
    /**
     Fetches the root of the hierarchy where to search duplicate names. 
     */
    private final Function<EvdatorData, Composite<? super T>> d_getRoot;
    
    
    /**
     Rename action to be used in element handling dialogs. Shows the same name
     dialog as in creation of a new element.
     
     @param propName Name of the property holding the element's name
     @param newMsg The msg to show on the dialog
     @param getRoot Function to fetch composite element which contains all 
     elements that are already present and whose names can't be reused.
     */
    public RenameAction(Object propName, String newMsg, 
         Function<EvdatorData, Composite<? super T>> getRoot)
    {
      super(Intl.intl("Rename..."));
      d_propName = propName;
      d_newMsg = newMsg;
      d_getRoot = getRoot;
    }
    
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Make sure modifications are resolved 
      // and new elems can be loaded into the list
      if (!preSave()) {
        return;
      }

      // Get current element
      int selIx = getList().getSelectedIx();
      // Requires a selection; preSave may have committed pending edits to this object first.
      T obj = getList().getItem(selIx);
      EvdatorData md = getMerlinData();
      String suggName = (String)obj.getProperty(d_propName);
      // Ask for new name
      String objName = NewObject.promptForName(
            EvdatorApp.getApp().getActiveFrame(), 
            md, 
            suggName, 
            d_getRoot.apply(md), 
            d_clazz, 
            d_newMsg, 
            d_propName);
      // Null means the prompt was cancelled; an unchanged name needs no rename.
      if (objName == null || objName.equals(suggName)) {
        // Cancel was pressed or the same name chosen
        return;
      }

      // Rename the element
      evdator.actions.RenameAction.rename(md, ManagerDlg.this, 
            Arrays.asList(new ICompElement[] {obj}), objName);

      // fill it in the editor
      d_editor.init(obj);  // updates the name as well
      // Refreshes because the new name may change the sort order; the selection is kept by object.
      getList().updateModelView(d_mgr);
    }
  }


  @Override
  public void update(Events events)
  {
    // Only additions of the managed type react. When several objects are added, the first one in
    // the set's iteration order is selected.
    IEventRecord<T> pevents = events.getEvents(d_clazz);
    Set<T> addedObjs = pevents.getAddedObjs();
    if (!addedObjs.isEmpty()) {
      getList().updateModelView(d_mgr);
      getList().select(addedObjs.iterator().next());
      d_editor.getEditorPanel().setModified(false);
    }
  }


  /**
   Sets modification status on relevant actions. 
   */
  public void updateActions()
  {
    // Position 0 needs a manager, position 1 also a selection, and position 2 also at least two
    // entries in the list.
    d_actions[0].setEnabled(d_mgr != null);
    // enable entries depending on current selection.
    d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1); 
    d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1
        && getList().getNumItems() > 1);     
  }

  
  /**
   Common editor init: disables the editor for null, otherwise fills its fields.
   */
  public static <T extends ICompElement> void defaultInit(IEditor<T> editor, 
      T dataObj, Consumer<T> initFunc)
  {
    guiPanel editorPanel = editor.getEditorPanel();
    if (dataObj == null) {
      // A null object leaves the editor disabled and unmodified, so no save prompt refers to it.
      editorPanel.setEnabled(false);
      editorPanel.setModified(false);
      return;
    }
    editorPanel.setEnabled(true);
    // init editor fields
    initFunc.accept(dataObj);
    editorPanel.setModified(false); 
  }


  /**
   Common editor commit: applies commitFunc to dataObj as an undoable operation.
   */
  public static <T extends ICompElement> T defaultCommit(IEditor<T> editor, 
      T dataObj, String undoDesc, String loggerDesc, Consumer<T> commitFunc)
  {
    // With assertions on, a null dataObj already fails here, since null is not an instance; the
    // null check below only matters with assertions off.
    assert(dataObj instanceof IRestorable);
    
    assert dataObj.getDomain() != null;
    guiPanel editorPanel = editor.getEditorPanel();
    // Cleared before the operation is handed to UIHook, so the editor no longer reports changes.
    editorPanel.setModified(false);
    
    if (dataObj == null)
      return dataObj;
    
    AMerlinOp op = new AMerlinOp() {
      public void run(EvdatorApp app, EvdatorData md) {
        // The write lock is held from the undo entry through Undo.end and is released by
        // try-with-resources even if commitFunc throws.
        try (EvdatorData.WriteLock lock = md.lockWrite()) {
          Undo.begin(undoDesc);
        
          // The restore entry is recorded before commitFunc runs, so undo returns the object to
          // its pre-commit state.
          Undo.insertUndoEntry_restore(md, (IRestorable)dataObj);

          // do it          
          commitFunc.accept(dataObj);

          //  wrap up the operation
          Undo.end(md);
        }
      }
    };
    UIHook.run(editorPanel, loggerDesc, op, 0);

    return dataObj;
  }

}
