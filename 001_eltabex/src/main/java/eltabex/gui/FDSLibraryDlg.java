/*
 * Lets the user move objects of one category at a time between the open model (the application's
 * mediator) and a separate library model read from and written to an FDS 6 file. The category
 * combo holds one retriever per object type; the selected retriever picks the manager and optional
 * filter that fill both lists, so changing category reloads both. Copy and delete actions run
 * against the chosen PyroMod and then reload the affected list, selecting only objects that are
 * new or that survived. The library path, its unsaved flag and the last-used library preference
 * are kept in step, and hiding the dialog may first prompt to save.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Particle;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.actions.Actions;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParser;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import melvotra.gui.ALibraryDlg;
import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiJFXFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.FileFilters;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class FDSLibraryDlg extends ALibraryDlg<IPyroObject> {

   /**
    * Gives the dialog one category: how to reach that category's manager in any PyroMod, the label
    * shown in the combo, the class used both as the registry key and to flatten the manager, and
    * an optional filter.
    */
   public interface IMgrRetriever<T extends IPyroObject> {
      Composite<T> getManager(PyroMod domain);
      String getDescription();
      Class<T> getType();
      Predicate<T> getFilter();
   }

   public static abstract class AMgrRetriever<T extends IPyroObject> implements IMgrRetriever<T> {
      private final Class<T> d_type;
      private final String d_desc;
      private final Predicate<T> d_filter;

      public AMgrRetriever(String desc, Class<T> type) {
	 this(desc,type,null);
      }

      /**
       * The filter may be null, and getObjects then flattens without one.
       */
      public AMgrRetriever(String desc, Class<T> type, Predicate<T> filter) {
	 d_desc = desc;
	 d_filter = filter;
	 d_type = type;

      }

      public String getDescription() { return d_desc;}
      public Class<T> getType() { return d_type; }

      public Predicate<T> getFilter() {
	 return d_filter;
      }

   }

   // ------ STATIC ATTRS ------
   private final static Map<Class<? extends IPyroObject>,IMgrRetriever<? extends IPyroObject>> s_retrievers = new HashMap<>();

   static{

      registerRetriever(new AMgrRetriever<Material>(Intl.intl("Materials"),Material.class) {
         public Composite getManager(PyroMod model) {
            return model.getMaterialMgr();
         }
      });

      // Predefined surfaces are left out of both lists and out of saved libraries.
      Predicate<Surface> surfFilter = new Predicate<Surface>() {
			@Override
			public boolean test(Surface o) {
				return !o.isPredefined();
			}};

      registerRetriever(new AMgrRetriever<Surface>(Intl.intl("Surfaces"),Surface.class,surfFilter) {
	 public Composite getManager(PyroMod model) {
	    return model.getSurfaceMgr();
	 }
      });

      registerRetriever(new AMgrRetriever<Reaction>(Intl.intl("Gas-phase Reactions"),Reaction.class) {
	 public Composite getManager(PyroMod model) {
	    return model.getReactions();
	 }
      });

      registerRetriever(new AMgrRetriever<SmokeLinkModel>(Intl.intl("Smoke Detector Models"),SmokeLinkModel.class) {
	 public Composite getManager(PyroMod model) {
	    return model.getSmokeLinkModels();
	 }
      });

      registerRetriever(new AMgrRetriever<HeatLinkModel>(Intl.intl("Heat Detector Models"),HeatLinkModel.class) {
	 public Composite getManager(PyroMod model) {
	    return model.getHeatLinkModels();
	 }
      });

      registerRetriever(new AMgrRetriever<SprinklerLinkModel>(Intl.intl("Sprinkler Link Models"),SprinklerLinkModel.class) {
	 public Composite getManager(PyroMod model) {
	    return model.getSprinklerLinkModels();
	 }
      });

      registerRetriever(new AMgrRetriever<SprayModel>(Intl.intl("Spray Models"),SprayModel.class) {
	 public Composite getManager(PyroMod model) {
	    return model.getSprayModels();
	 }
      });

      registerRetriever(new AMgrRetriever<Particle>(Intl.intl("Particles"),Particle.class) {
	 public Composite getManager(PyroMod model) {
	    return model.getPartList();
	 }
      });


      registerRetriever(new AMgrRetriever<ExSpec>(Intl.intl("Species"),ExSpec.class) {
	 public Composite getManager(PyroMod model) {
	    return model.getExSpecList();
	 }
      });

   }

   private static final long serialVersionUID = 6394989489998116704L;
   private final PyroMod d_mediator;
   private final guiComboBox<IMgrRetriever<? extends IPyroObject>> d_libCB;
   /**
    * Path of the library shown in the label and stored in preferences on close; set to
    * "untitled.fds" for a library created in memory.
    */
   private String d_currentLib = "";
   /**
    * Library side of the dialog; it stays null until init() loads or creates one.
    */
   private PyroMod d_libModel = null;


   /**
    * Keyed by getType(), so registering a second retriever for the same class replaces the first.
    */
   private static <T extends IPyroObject> void registerRetriever(IMgrRetriever<T> retriever) {
      s_retrievers.put(retriever.getType(),retriever);
   }

   public FDSLibraryDlg(JFrame owner, Class<? extends IPyroObject> defLibType) {
      super(owner, Intl.intl("EltaBex Libraries"));
      d_mediator = EltaBex.getApp().getMediator();

      // -- disable default close behavior
      WindowListener[] listeners = this.getWindowListeners();
      // Removing the inherited window listeners lets CloseListener alone decide what closing the
      // window does, which is to set the status to CANCEL.
      for (int m = 0; m < listeners.length; m++) {
	 this.removeWindowListener(listeners[m]);
      }

      addWindowListener(new CloseListener());

      d_libCB = new guiComboBox<IMgrRetriever<? extends IPyroObject>>();
      d_libCB.setRenderer(new RetrieverRenderer());
      d_libCB.addItemListener(new ItemListener() {
	 public void itemStateChanged(ItemEvent e) {
	    updateLibSelection();
	 }
      });

      guiPanel mainPanel = getDialogPane();

      GridBagUtil.add(mainPanel, new guiLabel(Intl.intl("Category:")), 0, 0, 1, 1,
		      0, 0, 6, 6, GridBagConstraints.NONE,
		      0.0, 0.0, GridBagConstraints.WEST);

      GridBagUtil.add(mainPanel, d_libCB, 1, 0, 1, 1, 0, 0,
		      6, 0, GridBagConstraints.NONE,
		      0.0, 0.0, GridBagConstraints.WEST);

      GridBagUtil.add(mainPanel, new JSeparator(SwingUtilities.HORIZONTAL), 0, 1, 10, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

      // init() must run before the combo is filled, so d_libModel exists by the time the first
      // selection reloads the lists.
      init();

      // -- populate category box with available retrievers
      Collection<IMgrRetriever<? extends IPyroObject>> retrievers = theUtil.sort(new ANameSorter<IMgrRetriever<? extends IPyroObject>>() {
	    protected String getName(IMgrRetriever<? extends IPyroObject> o) {
	       return o.getDescription();
	    }
	 },s_retrievers.values());
      d_libCB.setItems(retrievers);

      // defLibType must be a registered class; otherwise the lookup yields null.
      if (defLibType != null) {
	 d_libCB.setSelectedItem(s_retrievers.get(defLibType));
      } else {
	 d_libCB.setSelectedIndex(0);
      }

      // Called explicitly because setting the selection might not fire an item event, for example
      // when the item was already selected.
      updateLibSelection();
   }

   /**
    * Reloads both lists for the current category; the model list always comes from the mediator.
    */
   private void updateLibSelection() {
      loadList(d_mediator,d_modelObjs);
      loadList(d_libModel,d_libObjs);
   }

   private Composite getManager(PyroMod model) {
      return d_libCB.getSelectedItem().getManager(model);
   }

   private Predicate<? extends IPyroObject> getFilter() {
      return d_libCB.getSelectedItem().getFilter();
   }

   private class CloseListener extends WindowAdapter {
      public void windowClosing(WindowEvent e) {
	 d_status = guiDialog.CANCEL;
      }
   }

   /**
    * Hiding is cancelled when checkSaveNewLib() returns false, so the dialog stays open; otherwise
    * the current library path is remembered as the last library before hiding.
    */
   public void setVisible(boolean visible) {
      if (!visible) {
	 if (!checkSaveNewLib()) {
	    return;
	 }
	 PyroPrefs.set(PyroPrefs.PREF_LASTLIBRARY,d_currentLib,true);
      }
      super.setVisible(visible);
   }


   /**
    * Tries the stored last library, then the default library if it differs, and keeps the first
    * that parses. If neither does, an empty library is created and marked saved, so closing right
    * away does not prompt about it.
    */
   private boolean init(){

      String prefLib = PyroPrefs.getString(PyroPrefs.PREF_LASTLIBRARY);

      List<String> libsToTry = new ArrayList<>();
      libsToTry.add(prefLib);
      if (!prefLib.equals(PyroPrefs.PREF_LASTLIBRARY.defVal)) {
	 libsToTry.add(PyroPrefs.PREF_LASTLIBRARY.defVal);
      }

      for (String lib : libsToTry) {
	 if (loadLibraryModelFromFile(lib, false)) {
	    setCurrentLibrary(lib);
	    return true;
	 }
      }

      createLibrary();
      d_libUnsaved = false;
      return true;

   }

   /**
    * The label shows only the file name, while the tooltip holds the absolute path; the path's
    * directory is also recorded as the last database directory.
    */
   private void setCurrentLibrary(String lib) {
      d_currentLib = lib;

      File f = new File(d_currentLib);
      EltaBex.getApp().setLastDir(PyroPrefs.LastFDSDatabaseDirProp.key.toString(), f);
      String libLabel = String.format(Intl.intl("Library: ...%s"),f.getName());
      String fullLabel = String.format(Intl.intl("Library: %s"),f.getAbsolutePath());
      d_libLbl.setText(libLabel);
      d_libLbl.setToolTipText(fullLabel);
   }

   /**
    * Replaces the library with an empty model once any unsaved library has been dealt with; it is
    * flagged unsaved because it exists only in memory.
    */
   public void createLibrary() {
      if (!checkSaveNewLib()) {
	 return;
      }
      d_libModel = new PyroMod();
      d_libUnsaved = true;
      setCurrentLibrary("untitled.fds");
      loadList(d_libModel,d_libObjs);
   }

   protected void loadLibraryUI() {
      loadList(d_libModel,d_libObjs);
   }

   /**
    * Returns false when the user declines to discard unsaved changes, cancels the chooser or picks
    * a file that fails to parse; in that last case a message is shown.
    */
   protected boolean loadLibraryModel() {
      if (!checkSaveNewLib()) {
	 return false;
      }

      guiJFXFileChooser chooser = new guiJFXFileChooser(
    		  d_currentLib!=null ? d_currentLib : null,
    		  d_currentLib!=null ? d_currentLib : PyroPrefs.get(PyroPrefs.LastFDSDatabaseDirProp),
              null, false, false, true, FileFilters.EXT_FILTER_FDS6_DATABASE);
      File f = chooser.showOpenDialog();

      if (f == null) {
	 return false;
      }

      PyroPrefs.set(PyroPrefs.LastFDSDatabaseDirProp, f.getParent());

      if(loadLibraryModelFromFile(f.getAbsolutePath(), true)){
         setCurrentLibrary(f.getAbsolutePath());
         return true;
      }
      JOptionPane.showMessageDialog(this,
    		  String.format(Intl.intl("The file \"%s\" could not be read."),f.getAbsolutePath()));
      return false;

   }

   /**
    * Parses into a new PyroMod and replaces d_libModel only after parsing succeeds, so a failed
    * file leaves the previous library in place. Any exception is printed and reported as false.
    * The caller sets the current path, and the lists are not reloaded here. Warnings are shown
    * only when showWarnings is true, and init() passes false.
    */
   public boolean loadLibraryModelFromFile(String filename, boolean showWarnings){
      EltaBex.getApp().setLastDir(PyroPrefs.LastFDSDatabaseDirProp.key.toString(), new File(filename));
      try {
    	  PyroMod libModel = new PyroMod();

         FDSParser parser = FDS.newParser(6);
         FDSParseResult result = parser.parseFile(filename,libModel);
         d_libModel = libModel;
         if (showWarnings) {
            result.warningReport.showWarnings(this, false);
         }

         d_libUnsaved = false;
         return true;
      } catch (Exception e){
    	  e.printStackTrace();
         return false;
      }

   }

   /**
    * Exports objects of every registered category, not just the visible one, with the same filters
    * as the lists, so predefined surfaces are not written. A null file from the export means
    * nothing was saved and the path stays as it was.
    */
   public boolean saveLibrary() {

	   Collection<IPyroObject> toExport = new ArrayList<>();
	   for (@SuppressWarnings("rawtypes")
	   	   IMgrRetriever retriever : s_retrievers.values()) {
		   toExport.addAll(FDSLibraryDlg.<IPyroObject>getObjects(d_libModel,retriever));
	   }

	   File newLibFile = Actions.exportToFile(this, new File(d_currentLib),d_libModel,toExport,PyroPrefs.LastFDSDatabaseDirProp.key.toString());

       if (newLibFile==null)
      	 return false;

       setCurrentLibrary(newLibFile.getAbsolutePath());
       d_libUnsaved = false;
       return true;
   }

   protected void loadFromLibrary() {
      Application.getApp().beginWaitCursor();
      copyListSelection(d_libObjs, d_modelObjs, d_libModel, d_mediator);
      Application.getApp().endWaitCursor();
   }

   protected void saveToLibrary() {
      Application.getApp().beginWaitCursor();

      // Only a reported change marks the library unsaved; a failed transfer leaves the flag
      // untouched.
      boolean changed = copyListSelection(d_modelObjs, d_libObjs, d_mediator, d_libModel);

      if (changed) {
	 d_libUnsaved = true;
      }
      Application.getApp().endWaitCursor();
   }

   protected void deleteModObjs() {
      deleteObjs(d_modelObjs,d_mediator);
   }

   protected void deleteLibObjs() {
      if (deleteObjs(d_libObjs,d_libModel)) {
	 d_libUnsaved = true;
      }
   }

   /**
    * Returns false with no change when nothing is selected or no delete task is produced.
    * Otherwise the task runs through the domain's task manager under "Delete Objects", the list is
    * reloaded and any selected objects that remain are selected again.
    */
   private boolean deleteObjs(JList<IPyroObject> jlist, PyroMod domain) {

      List<IPyroObject> objs = jlist.getSelectedValuesList();

      if (objs.isEmpty()) {
	 return false;
      }

      Task t = Actions.getDeleteTask(domain,objs);

      if (t==null) {
	 return false;
      }

      domain.getTaskManager().exec(t, Intl.intl("Delete Objects"));

      loadList(domain,jlist);

      preserveSelection(objs, jlist, getManager(domain));

      return true;
   }

   /**
    * Try to set the select of a JList<IPyroObject> such that the same
    * objects as in lastSelectedVals are selected.  For any objects
    * that won't be in the list anymore, they will be ignored
    * (i.e. Nothing new will be selected for them).
    */
   private void preserveSelection(Collection<? extends IPyroObject> lastSelectedObjs, JList<IPyroObject> jlist, Composite<? extends IPyroObject> mgr) {

      // Indices are found by identity, and an object still in the manager but absent from the list
      // gives -1, which JList.setSelectedIndices ignores.
      List<Integer> selIxes = new ArrayList<>();

      jlist.clearSelection();

      for (IPyroObject lastSelected : lastSelectedObjs) {

	 if (mgr.containsDeep(lastSelected)) {
	    selIxes.add(indexOf(jlist,lastSelected));
	 }

      }

      jlist.setSelectedIndices(theUtil.toIntArray(selIxes));
   }

   /**
    * Linear scan with reference equality, returning -1 when the object is not in the list model.
    */
   private int indexOf(JList<IPyroObject> jlist, IPyroObject obj) {
      for (int m=0; m<jlist.getModel().getSize(); m++) {
	 if (jlist.getModel().getElementAt(m) == obj) {
	    return m;
	 }
      }

      return -1;
   }

   /**
    * Flattens the manager to objects of the retriever's class, filtered when a filter exists, then
    * sorted with Util.sort.
    */
   private static <T extends IPyroObject> Collection<T> getObjects(PyroMod domain, IMgrRetriever<T> retriever) {
      Composite<T> mgr = retriever.getManager(domain);

      Predicate<T> filter = retriever.getFilter();
      Collection<T> objs = filter != null ? mgr.flatten(retriever.getType(),filter) : mgr.flatten(retriever.getType());

      return Util.sort(objs);
   }

   private void loadList(PyroMod domain, JList<IPyroObject> list) {
      if (d_libCB.getSelectedItem() == null) {
	 // Returns without change while no category is selected.
	 return; // no category yet: updateLibSelection() fills the lists once there is
      }
      list.setListData(theUtil.toArray(getObjects(domain,d_libCB.getSelectedItem()), IPyroObject.class));
   }


   /**
    * Snapshot of the list model's elements, used by copyListSelection to find what a transfer
    * added.
    */
   private Set<? extends IPyroObject> getListContents(JList<IPyroObject> list) {
      Set<IPyroObject> objs = new LinkedIdentityHashSet<>();
      ListModel model = list.getModel();

      for (int m=0; m<model.getSize(); m++) {
	 objs.add((IPyroObject)model.getElementAt(m));
      }

      return objs;
   }


   /**
    * Copy selected objects from one list/category to another.
    *
    * @return true if success, false if not.
    */
   public boolean copyListSelection(JList<IPyroObject> jlistBeingCopied, JList<IPyroObject> jlistCopiedTo, PyroMod containerBeingCopied, PyroMod containerCopiedTo) {

      // The target list is captured before the transfer, so only objects that newly appear are
      // selected afterwards. For example, if the target showed A and B and C is copied, the
      // reloaded list A, B, C minus {A, B} leaves {C} selected. An empty selection returns true
      // with nothing copied; an IOException from the transfer is printed and returns false.
      Set<? extends IPyroObject> oldListVals = getListContents(jlistCopiedTo);

      List<IPyroObject> objsToCopy = jlistBeingCopied.getSelectedValuesList();

      if (objsToCopy.isEmpty()) {
	 return true;
      }

      try {
	 Actions.doTransfer(containerBeingCopied, containerCopiedTo, objsToCopy);
      } catch (IOException e) {
	 e.printStackTrace();
	 return false;
      }

      loadList(containerCopiedTo,jlistCopiedTo);

      Set<? extends IPyroObject> newListVals = getListContents(jlistCopiedTo);

      newListVals.removeAll(oldListVals);

      preserveSelection(newListVals,jlistCopiedTo,getManager(containerCopiedTo));

      return true;
   }

   /**
    * Shows each category by its description instead of the retriever's toString().
    */
   private class RetrieverRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = -4364493595770278351L;
	
	public Component getListCellRendererComponent(
             JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
       {
           super.getListCellRendererComponent( list, value,index, isSelected, cellHasFocus);

           IMgrRetriever obj = (IMgrRetriever)value;

           setText(obj.getDescription());

           return this;
       }

   }

   /**
    * List cells for model and library objects show the name from Util.getName.
    */
   protected void decorateCells(ALibraryDlg<IPyroObject>.ManagerRenderer r, JList list, Object value,
	    int index, boolean isSelected, boolean cellHasFocus) {

      IPyroObject obj = (IPyroObject)value;
      r.setText(Util.getName(obj));
   }

}
