package evdator.actions;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.util.MerlinUtil;

public class Visibility
{
  /**
   * Every listed object and all its descendants are affected. When an object lands in both sets,
   * hideFirst decides which side wins.
   */
  public static void setVisibility(EvdatorData md, Collection<?> toShow,
    Collection<?> toHide, boolean hideFirst)
  {
    Set<ICompElement> showObjs = new LinkedIdentityHashSet(toShow.size());
    Set<ICompElement> hideObjs = new LinkedIdentityHashSet(toHide.size());

    //gather hierarchies
    for(Object obj : toShow)
      collectVisibilityHierarchy(md, showObjs, obj);

    for(Object obj : toHide)
      collectVisibilityHierarchy(md, hideObjs, obj);

    //remove groups without visibility data from affected objects
    removeGroups(showObjs);
    removeGroups(hideObjs);

    // If anything being shown is clipped by a floor, every floor is shown and none is hidden.
    if(containsClipped(md, toShow))
    {      
      hideObjs.removeAll(md.floors.getMembers());
      showObjs.addAll(md.floors.getMembers());
    }    

    //do the operation and insert undo entries
    if(hideFirst)
    {
      //making sure a component can only be affected by either show or hide (never both)
      hideObjs.removeAll(showObjs);
      //hide happens first then show (since show wins in the case of a tie)
      Undo.insertUndoEntry_restoreSelection(md);
      // Undo entries are recorded before any change, so they capture the prior visibility. They
      // follow the same order as the changes applied below.
      Undo.insertUndoEntry_propRestore(md, hideObjs, EvdatorData.VISIBILITY);
      Undo.insertUndoEntry_propRestore(md, showObjs, EvdatorData.VISIBILITY);
      setVisibility(md, hideObjs, false);
      setVisibility(md, showObjs, true);
    }
    else
    {
      //making sure a component can only be affected by either show or hide (never both)
      showObjs.removeAll(hideObjs);
      //show happens first then hide (since hide wins in the case of a tie)
      Undo.insertUndoEntry_restoreSelection(md);
      Undo.insertUndoEntry_propRestore(md, showObjs, EvdatorData.VISIBILITY);
      Undo.insertUndoEntry_propRestore(md, hideObjs, EvdatorData.VISIBILITY);
      setVisibility(md, showObjs, true);
      setVisibility(md, hideObjs, false);
    }
  }

  //Determines if any object in the collection is clipped by a floor
  private static boolean containsClipped(EvdatorData md, Collection<?> objs)
  {
    EvdatorApp app = EvdatorApp.getApp();
    // With no running app there is no display manager, so clipping is treated as absent.
    if(app == null)
      return false;

    GlobalDisplayMgr dispMgr = app.getModelView().getDisplayManager();

    for(Object o : MerlinUtil.flatten(objs))
    {
      if(dispMgr.isClippedByFloor(o))
        return true;
    }

    return false;
  }

  //Collects an object and all of its children into the Set, Coll
  //Only includes ICompElements
  private static void collectVisibilityHierarchy(EvdatorData md,
    Set<ICompElement> coll, Object obj)
  {
    // add returns false for an object already collected. That stops recursion into shared or
    // repeated children. Objects that are not ICompElement are skipped along with their children.
    if(obj instanceof ICompElement && coll.add((ICompElement) obj))
    {
      for(Object child : md.hierarchy.getChildren(obj))
        collectVisibilityHierarchy(md, coll, child);
    }
  }

  //Removes any objects from the set, Coll, that are groups without visibility data
  private static void removeGroups(Set<ICompElement> coll)
  {
    Iterator<ICompElement> it = coll.iterator();
    while(it.hasNext())
    {
      ICompElement obj = it.next();
      // Only the composite itself is dropped. Its children were already collected and still change
      // visibility.
      if(obj instanceof Composite && !obj.getPropTypes(1).contains(
        EvdatorData.VISIBILITY))
      {
        it.remove();
      }
    }
  }

  private static void setVisibility(EvdatorData vd, Set<ICompElement> objs,
    boolean visibility)
  {
    for(ICompElement obj : objs)
    {
      EntryPoint<ICompElement> ep = EntryPointFactory.get(obj);
      ep.setVisible(vd, obj, visibility);
    }
  }
}
