/*
 * Creates a model element of type T through supplied functions for the default parent, name
 * generator, fresh or copied object, and edit dialog. add prompts on the UI thread for a name and
 * optional base object. It then builds the object under the write lock via newObj, which wraps
 * creation, naming and insertion in one undo step. Afterwards it may open an edit dialog. The name
 * prompt repeats until the name is non-empty and is either the suggested name or not already used
 * in the group. When requireSelection is set, the op follows the selection and is enabled only for
 * a single exclusive selection of the composite class.
 */
package evdator.actions;

import java.awt.Component;
import java.awt.Window;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melvotra.gui.guiDialog;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.Pair;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.INameGenerator;
import evdator.data.EvdatorData;
import evdator.gui.NewDlg;

/** Adds a new object to the model.
 * 
 * @param <T>
 */
public class NewObject<T extends ICompElement> extends AMerlinOp 
implements IEventObserver {
  private final String d_newMsg;
  private final Object d_propName;
  private final Class<T> d_clazz;
  /**
   * Composite type whose single exclusive selection enables a selection-bound instance.
   */
  private final Class<? extends Composite<? super T>> d_compClass;
  private final Function<EvdatorData, Composite<? super T>> d_getRoot;
  /**
   * Supplies the suggested name; the generator advances only when the user keeps that suggestion.
   */
  private final Function<EvdatorData, INameGenerator> d_getNameGenerator;
  private final BiConsumer<EditObjects.CompositeManager<T>, T> d_createEditDlg;
  private final Function<EvdatorData, T> d_getNewObject;
  /**
   * Used instead of d_getNewObject when the dialog returns a base object, building the new object
   * from it.
   */
  private final BiFunction<EvdatorData, T, T> d_fromExistingObject;
  private final boolean d_requireSelection;
  
  /** Constructor.
   * 
   * @param clazz
   * @param getRoot function to get the default parent group of this new object
   * @param getNameGenerator
   * @param createEditDlg
   * @param newMsg
   * @param propName
   * @param compClass
   * @param getNewObject
   * @param fromExistingObject
   * @param requireSelection if true, the op is disabled if a group is not selected
   */
  public NewObject(Class<T> clazz, 
    Function<EvdatorData, Composite<? super T>> getRoot, 
    Function<EvdatorData, INameGenerator> getNameGenerator, 
    BiConsumer<EditObjects.CompositeManager<T>, T> createEditDlg, 
    String newMsg, 
    Object propName, 
    Class<? extends Composite<? super T>> compClass, 
    Function<EvdatorData, T> getNewObject,
    BiFunction<EvdatorData, T, T> fromExistingObject,
    boolean requireSelection) 
  {
    d_clazz = clazz;
    d_getRoot = getRoot;
    d_getNameGenerator = getNameGenerator;
    d_createEditDlg = createEditDlg;
    d_newMsg = newMsg;
    d_propName = propName;
    d_compClass = compClass;
    d_getNewObject = getNewObject;
    d_fromExistingObject = fromExistingObject;
    d_requireSelection = requireSelection;
    
    // Only selection-bound instances subscribe; the others never register as observers here.
    if (d_requireSelection) {
      SelectionObserver.add(this, IMerlinObj.class);
      update(null);
    }
  }

  @Override
  public void update(Events events) {
    EvdatorData md = EvdatorApp.getApp().getData();
    setEnabled(md.selection.isSingleExclusive(d_compClass));
  }
  
  @Override
  public void run(EvdatorApp app, EvdatorData md) { 
    add(app, md, true);
  }
  
  /** Adds a new object to model data, optionally opening up an edit dialog for the object.
   * 
   * @param app
   * @param md
   * @param editAfter open up an edit dialog for the new object after it is created.
   */
  public void add(EvdatorApp app, EvdatorData md, boolean editAfter) {
    // The prompt runs before the write lock is taken. In-use names are gathered from the default
    // root, not from a selected parent used later.
    Pair<String, T> newObjInfo = promptForNewObject(app.getActiveFrame(), md, 
        d_getNameGenerator.apply(md).getCurrentName(),
        d_getRoot.apply(md),
        d_clazz, d_newMsg, d_propName);
            
    // A null result means the user cancelled, and nothing is created.
    if (newObjInfo == null) { return; }
    
    T newObj;
    try (EvdatorData.WriteLock lock = md.lockWrite()) {
      // The selected composite is the parent only when editAfter and d_requireSelection are both
      // true. run passes editAfter true, but add(app, md, false) always uses the default root.
      Composite<? super T> parent = editAfter && d_requireSelection 
          ? md.selection.getSelected(Composite.class).iterator().next()
              : d_getRoot.apply(md);
      assert(parent != null);
            
      newObj = newObj(
          md, newObjInfo.v2, 
          newObjInfo.v1, 
          d_clazz, d_newMsg, parent, d_getNameGenerator, d_getNewObject, d_fromExistingObject);
    }
    
    if (editAfter) {
      // The edit dialog opens after the write lock has been released.
      EditObjects.editObject(app, md, newObj, d_propName, d_getRoot.apply(md), d_createEditDlg, d_clazz);
    }
  }
  
  public static <T extends ICompElement> T newObj(EvdatorData md,
  T objBase, String name, Class<T> clazz, String newMsg, Composite<? super T> parent,
  Function<EvdatorData, INameGenerator> getNameGenerator,
  Function<EvdatorData, T> getNewObject,
  BiFunction<EvdatorData, T, T> fromExisting) {
    T objNew = null;
    Undo.begin(Intl.intl(newMsg));
    try {
      // A non-null objBase is the existing object the user chose to copy.
      objNew = objBase != null 
          ? fromExisting.apply(md, objBase)
              : getNewObject.apply(md);
      objNew.setName(name);
      
      INameGenerator nameGenerator = getNameGenerator.apply(md);
      // If the user accepted the suggested name, the generator advances so the next prompt offers
      // a different one; a typed name leaves the suggestion for next time.
      if (name.equals(nameGenerator.getCurrentName())) {
        // The user didn't change the name.
        nameGenerator.nextName();
      }
      
      // Passing the current member count as the index appends the object at the end of the parent.
      AddObject.add(md, parent, parent.getMembers().size(), objNew);
    } catch (Throwable e) {
      // Any failure is rethrown as a RuntimeException; with assertions enabled, assert(false)
      // stops first. finally closes the undo step in every case, so begin and end stay paired.
      assert(false);
      throw new RuntimeException(e);
    } finally {
      Undo.end(md);
    }
    return(objNew);
  }

  public static String promptForName(Component owner, EvdatorData md, String initName, 
      Composite<? extends ICompElement> group, Class<? extends ICompElement> clazz,
      String newMsg, Object propName) {
    // With newObject false, a plain text input is shown and no base object is returned, so only
    // the name is used.
    Pair<String, ?> result = promptForNameOnEQ(md, owner, initName, getInUseNames(md, group, clazz, propName),
        false, clazz, newMsg);
    return(result != null ? result.v1 : null);
  }
  
  public static <T extends ICompElement> Pair<String, T> promptForNewObject(Component owner, EvdatorData md, String initName,
    Composite<? extends ICompElement> group, Class<T> clazz, String newMsg, Object propName) {
    return(promptForNameOnEQ(md, owner, initName, getInUseNames(md, group, clazz, propName),
        true, clazz, newMsg));
  }
  
  private static <T extends IMerlinObj> Pair<String, T> promptForNameOnEQ(EvdatorData md, final Component owner, 
    final String initName, final Collection<String> inUse,
    final boolean newObject, final Class<T> clazz, final String newMsg) {
    Callable<Pair<String, T>> worker = new Callable<Pair<String, T>>() {
      @Override
      public Pair<String, T> call() {
        return(promptForName(owner, initName, inUse, newObject, clazz, newMsg));
      }
    };
    // md.ui runs the prompt on the UI thread and hands its result back to the caller.
    return(md.ui(worker));
  }
  
  private static <T extends IMerlinObj> Pair<String, T> promptForName(Component owner, String initName,
      Collection<String> inUse, boolean newObject, Class<T> clazz, String newMsg) {
    String newName = null;
    T baseObject = null;
    boolean valid = false, same = false, contained = true;
    
    do {
      if (newObject) {
        // NewDlg needs a Window, so the owner is used directly if it is one, else its nearest
        // window ancestor.
        Window wowner = owner instanceof Window ? (Window)owner : SwingUtilities.getWindowAncestor(owner);
        NewDlg<T> dlg = new NewDlg<>(wowner, EvdatorApp.getApp().getData(), newMsg, initName, clazz);
        
        if (dlg.doModal() != guiDialog.OK) return null;
        newName = dlg.getName();
        baseObject = dlg.getBaseObject();
      } else {
        newName = JOptionPane.showInputDialog(owner, Intl.intl("Name"), initName);
        // showInputDialog returns null on cancel, which ends the prompt with no name.
        if (newName == null) return null;
      }
      // Example with initName "A" and inUse {"A","B"}: "A" is accepted because it equals initName,
      // "B" is rejected as in use, and "" is rejected as empty.
      valid = newName.length() > 0;
      same = initName.equals(newName);
      contained = inUse.contains(newName);
      
      // After either error message the loop shows the dialog again.
      if (!valid) {
        String msg = Intl.intl("Please provide a name.");
        JOptionPane.showMessageDialog(
            owner, msg, Intl.intl("Invalid Entry"),
            JOptionPane.ERROR_MESSAGE);
      } else if (!same && contained) {
        String msg = String.format(Intl.intl("The name \"%s\" is already in use."), newName);
        JOptionPane.showMessageDialog(
            owner, msg, Intl.intl("Invalid Entry"),
            JOptionPane.ERROR_MESSAGE);
      }
    } while (!valid || (!same && contained));
    return(new Pair<String, T>(newName, baseObject));
  }
  
  public static Set<String> getInUseNames(EvdatorData md, 
      Composite<? extends ICompElement> group, Class<? extends ICompElement> objType, Object nameProp) {
    // LinkedHashSet drops duplicate names and keeps first-seen order; each name is read through
    // nameProp and cast to String.
    Set<String> inUse = new LinkedHashSet<String>();
    for (ICompElement ce : group.flatten(objType)) {
      inUse.add((String)ce.getProperty(nameProp));
    }
    return(inUse);
  }
}
