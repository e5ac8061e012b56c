/*
 * Adds a named child group under a chosen parent composite as one undoable step. The context
 * instance watches the selection and enables itself only when exactly one composite that accepts a
 * group is selected. The menu instance does not subscribe to the selection. run collects the
 * candidate parents (top-level children that pass the filter, then every floor), picks a default,
 * and hands them to addNewGroup. addNewGroup shows a modal dialog, then under the write lock
 * creates, records, inserts and selects the group.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Icon;

import melvotra.gui.guiDialog;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.gui.NewGroupDlg;

public class NewGroup extends AMerlinOp implements IEventObserver {
  static public final Icon ICON = UIHook.loadIcon("evdator/icons/newcomposite16_2.gif");
  public static final UIHook MENU_HOOK = new UIHook(
      new NewGroup(false), 
      evdator.Intl.intl("New Group Node...,-,Add a new group node"),
      ICON);
  public static final UIHook CONTEXT_HOOK = new UIHook(
      new NewGroup(true), 
      evdator.Intl.intl("New Group Node...,-,Add a new group node"));
    
  /**
   * When true, the op is bound to the selection: it registers for Composite selection events and
   * computes its enabled state once at construction.
   */
  private final boolean d_context;
  public NewGroup(boolean context) { 
    d_context = context;
    
    if (d_context) {
      SelectionObserver.add(this, Composite.class);
      update(null);
    }
  }
    
  /**
   * One rule for which composites may receive a new group, used both to enable the context op and,
   * through the dialog, to limit the choosable parents.
   */
  private static final Predicate<Composite> s_filter = (c) -> c.canAddGroup();

  @Override
  public void update(Events events) {
    if (d_context) {
      EvdatorData md = EvdatorApp.getApp().getData();
      // The checks run in order (one item selected, it is only a Composite, it accepts a group),
      // so next() is reached only when a single composite is selected.
      setEnabled(md.selection.getSelectionCount() == 1 && md.selection.isExclusive(Composite.class) &&
          s_filter.test(md.selection.getSelected(Composite.class).iterator().next()));
    }
  }
  
  
  @Override
  public void run(final EvdatorApp app, final EvdatorData md) {
    Composite<?> defRoot = null;
    if (d_context) {
      // The context op takes the selected composite as the default parent, relying on the same
      // single-selection condition that update checks.
      defRoot = md.selection.getSelected(Composite.class).iterator().next();
    }
    
    final List<Composite> roots = new ArrayList<>();
    roots.addAll(theUtil.filter(md.getChildren(), Composite.class, s_filter));
    // Floors come after the filtered top-level children, so without a preselection the default
    // parent is the first child that passes the filter, or else the first floor.
    roots.addAll(md.floors.getMembers(Floor.class));
    
    if (defRoot == null) {
      // If no child passes the filter and there are no floors, next() throws
      // NoSuchElementException.
      defRoot = roots.iterator().next();
    }
    
    addNewGroup(app, md, roots, defRoot);
  }

  /**
   * @param app
   * @param md
   * @param roots
   * @param defRoot the initially chosen parent group
   */
  public static void addNewGroup(final EvdatorApp app, final EvdatorData md,
      final Collection<? extends Composite> roots, Composite<?> defRoot) 
  {
    final NewGroupDlg<Composite> dlg = new NewGroupDlg<Composite>(
        app.getMainFrame(), md, (Collection)roots, defRoot, Composite.class, s_filter, Intl.intl("Group Node"));
    // Any result other than OK leaves the model untouched; the write lock is taken only
    // afterwards, so it is not held while the modal dialog is open.
    if (dlg.doModal() != guiDialog.OK) 
      return;
    
    try (EvdatorData.WriteLock lock = md.lockWrite()) {
      final Composite<?> parentGroup = dlg.getParentGroup();
      final String newName = dlg.getNewGroupName();
      
      // newGroup only builds the group, which is not in the tree until add below; a null result
      // returns before Undo.begin, so no empty undo step is opened.
      final Composite<?> group = (Composite)parentGroup.newGroup(newName);
      if (group == null) {
        // The group could not be created.
        return;
      }
      
      Undo.begin(Intl.intl("New Group Node"));
      // Recording the delete entry before the insert lets undo remove the group again.
      Undo.insertUndoEntry_delete(md, parentGroup, group);
      parentGroup.add(group);
      // Only a group under the active floor becomes that floor's working group; the cast assumes
      // such a group is a GeomComposite.
      if (md.hierarchy.isDescendent(md.activeFloor(), group)) {
        SetWorkingGroup.setWorkingGroup(md, md.activeFloor(), (GeomComposite)group);
      }
      // The old selection is saved before it is replaced, so undo also restores what was selected.
      Undo.insertUndoEntry_restoreSelection(md);
      md.selection.set(group);
      Undo.end(md);
    }
  }
}
