/*
 * Runs a dialog for copying elements between the open model and library files, with the model on
 * one side and a library on the other. Each JList mirrors a backing list: d_modelObjs shows
 * d_curModel and d_libObjs shows d_libModel, and loadList refills a JList after every change to
 * its list. Copies are cloned and renamed by copyListSelection; copies into the model are also
 * added to the live EvdatorData inside one undo step. A library is saved by placing its elements
 * in a temporary EvdatorData and serializing it, and loaded by opening the file as a model and
 * pulling out its members. The d_libUnsaved flag makes checkSaveNewLib prompt before a library is
 * replaced or the dialog is hidden, and d_cbListenerListening keeps programmatic combo-box changes
 * from reloading a library.
 */
package evdator.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lombok.SneakyThrows;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiJFXFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.io.FilenameManager;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.Delete;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.INamed;
import evdator.data.EvdatorData;
import evdator.io.FileUtil;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.MerlinOOS;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

public class LibraryDlg<T extends ICompElement> extends guiDialog
{
      private static final long serialVersionUID = 4159924215120436555L;
      /**
       * Compared ignoring case with a file's extension to decide whether a library is writable,
       * and used as a case-sensitive suffix filter when listing predefined libraries.
       */
      private final static String libExtension = "vlib";
      private final static String vntsExtension = "vnts";
      /**
       * Combo-box entry for "no predefined library"; selecting it reopens the last user-chosen
       * library stored in the preferences.
       */
      private final static String CUSTOM_LIB = Intl.intl("Custom");
      
      private final JList<T> d_modelObjs;
      private final JList<T> d_libObjs;
      private final JButton d_loadFromLibBtn;
      private final JButton d_saveToLibBtn;
      private final JButton d_chooseLibBtn;
      private final JButton d_saveLibBtn;
      private final JButton d_newLibBtn;
      private final JButton d_deleteModelObjBtn;
      private final JButton d_deleteLibObjBtn;
      private final guiComboBox d_predefinedCb;
      private final guiLabel d_libLbl;
      
      /**
       * Set after objects are added to or deleted from the library list, or a new library is
       * created; cleared after a save or a load; read by checkSaveNewLib.
       */
      private boolean d_libUnsaved;
		private String d_currentLib = "";
		/**
		 * Not final because loading or creating a library replaces the whole list rather than
		 * editing it.
		 */
		private List<T> d_libModel;
		/**
		 * Separate list of the model's members shown in the dialog; it is appended to by copies
		 * and rebuilt from the live model after deletes.
		 */
		private final List<T> d_curModel;
		private final EvdatorData d_vd;		

		/**
		 * True for predefined libraries and for files whose extension is not "vlib"; updateActions
		 * then disables the copy-to-library and delete-library-object buttons.
		 */
		private boolean d_readOnly;
		private final Runnable d_updateMgr;
		/**
		 * Cleared around programmatic combo-box selections so that listenToCbChanges ignores them.
		 */
		private boolean d_cbListenerListening = true;
		private final LibraryInfo d_libInfo;				
				 
		/**
		 * Extract the root and its member collection from any EvdatorData, so the same code works
		 * on the live model, a temporary save container and freshly loaded data.
		 */
		public final Function<EvdatorData, Composite<T>> d_getRoot;
		public final Function<Composite<T>, Collection<T>> d_getMembers;
		
      @SuppressWarnings("unchecked")
		public LibraryDlg(JFrame owner, EvdatorData evdatorData, Runnable updateMgr, Function<EvdatorData, Composite<T>> getRoot, Function<Composite<T>, Collection<T>> getMembers, LibraryInfo libInfo)
      {
            super(owner, Intl.intl(libInfo.name + "Libraries"), guiDialog.CLOSE);
            d_vd = evdatorData;
            d_getRoot = getRoot;
            d_getMembers = getMembers;
            d_updateMgr = updateMgr;
            d_curModel = new ArrayList<>();
            // Snapshot of the current members taken once here; later changes to the model reach
            // this list only through this dialog's own copy and delete paths.
            d_curModel.addAll(getMembers.apply(getRoot.apply(d_vd)));
            d_libModel = new ArrayList<>();
            d_libInfo = libInfo;

            final int libraryListWidth = 170;
            final int libraryListHeight = 200;
            
            d_modelObjs = new JList<T>(new DefaultListModel<T>());
            d_libObjs = new JList<T>(new DefaultListModel<T>());
            JScrollPane currentObjsSP = new JScrollPane(d_modelObjs);
            JScrollPane libSP = new JScrollPane(d_libObjs);
            currentObjsSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            libSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            // Backing-store scrolling keeps an offscreen image of the view to make repaint during
            // scrolling cheaper.
            currentObjsSP.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
            libSP.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
            
            Dimension listSize = new Dimension(libraryListWidth, libraryListHeight);
            libSP.setPreferredSize(listSize);
            currentObjsSP.setPreferredSize(listSize);
            d_loadFromLibBtn = new JButton("<--");
            d_saveToLibBtn = new JButton("-->");
            d_chooseLibBtn = new JButton(Intl.intl("Load Library..."));
            d_saveLibBtn= new JButton(Intl.intl("Save Current Library..."));
            d_newLibBtn = new JButton(Intl.intl("Create New Library"));
            d_deleteModelObjBtn = new JButton(Intl.intl("Delete Selected Objects..."));
            d_deleteLibObjBtn = new JButton(Intl.intl("Delete Selected Objects..."));
            
            d_chooseLibBtn.addActionListener(new LoadLibraryAction());
            d_saveToLibBtn.addActionListener(new SaveToLibraryAction());
            d_loadFromLibBtn.addActionListener(new LoadFromLibraryAction());
            d_saveLibBtn.addActionListener(new SaveLibraryAction());
            d_newLibBtn.addActionListener(new CreateLibraryAction());

            d_predefinedCb = new guiComboBox();
            d_predefinedCb.addItemListener(e -> listenToCbChanges(e));
            
            // The current-model scroll pane ends up in column 0 of managePanel and the library
            // pane in column 2, with the arrow buttons between them.
            JScrollPane rightSP = currentObjsSP;
            JScrollPane leftSP = libSP;
            guiLabel currentSurfsL = new guiLabel(Intl.intl("Current Model"));
            d_libLbl = new guiLabel(Intl.intl("Library - \"untitled\""));
            Dimension libDim = d_libLbl.getPreferredSize();
            libDim.width = libraryListWidth;
            d_libLbl.setPreferredSize(libDim);
            
            
            // row++ places each component on the next grid row of its panel; row is reset before
            // each panel is built.
            int row = 0;
            guiPanel libPanel = new guiPanel(new GridBagLayout());
            GridBagUtil.add(libPanel, d_libLbl, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(libPanel, d_predefinedCb, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(libPanel, leftSP, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
            GridBagUtil.add(libPanel, d_newLibBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(libPanel, d_chooseLibBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(libPanel, d_saveLibBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(libPanel, d_deleteLibObjBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

            
            row = 0;
            guiPanel modelPanel = new guiPanel(new GridBagLayout());
            GridBagUtil.add(modelPanel, currentSurfsL, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(modelPanel, rightSP, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
            GridBagUtil.add(modelPanel, d_deleteModelObjBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            
            // "<--" copies selected library objects into the model; "-->" copies selected model
            // objects into the library.
            JPanel arrowPanel = new JPanel(new GridLayout(2, 1, 0, 6));
            arrowPanel.add(d_loadFromLibBtn);
            arrowPanel.add(d_saveToLibBtn);
                        
            row = 0;
            guiPanel managePanel = new guiPanel(new GridBagLayout());
            GridBagUtil.add(managePanel, modelPanel, 0, 1, 1, 4, 0, 0, 6, 0, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.WEST);
            GridBagUtil.add(managePanel, arrowPanel, 1, 1, 1, 4, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(managePanel, libPanel, 2, 1, 1, 4, 0, 0, 6, 0, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.WEST);

            
            
            guiPanel mainPanel = this.getDialogPane();
            mainPanel.setLayout(new GridBagLayout());

            GridBagUtil.add(mainPanel, managePanel, 0, 2, 10, 1, 0, 0, 6, 6, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
            
            // Any selection change in either list recomputes which buttons are enabled.
            ListSelectionListener updateSelAction = new ListSelectionListener()
            {
                  public void valueChanged(ListSelectionEvent e)
                  {
                        updateActions();
                  }
            };
            
            d_modelObjs.addListSelectionListener(updateSelAction);
            d_libObjs.addListSelectionListener(updateSelAction);
            
            // Each delete action serves both its button and a Delete key release on its list.
            DeleteModelObjectsAction deleteModelListener = new DeleteModelObjectsAction();
            DeleteLibraryObjectsAction deleteLibListener = new DeleteLibraryObjectsAction();
            d_modelObjs.addKeyListener(deleteModelListener);
            d_libObjs.addKeyListener(deleteLibListener);
            d_deleteLibObjBtn.addActionListener(deleteLibListener);
            d_deleteModelObjBtn.addActionListener(deleteModelListener);
            
            ManagerRenderer renderer = new ManagerRenderer();
            d_modelObjs.setCellRenderer(renderer);
            d_libObjs.setCellRenderer(renderer);
            
            // Nothing is selected yet, so every selection-dependent button starts disabled.
            d_saveToLibBtn.setEnabled(false);
            d_loadFromLibBtn.setEnabled(false);
            d_deleteModelObjBtn.setEnabled(false);
            d_deleteLibObjBtn.setEnabled(false);
            
            // Only the model list is filled here; the library list stays empty until a library is
            // loaded or selected.
            loadList(d_curModel, d_modelObjs);
      }

		/**
		 * Handles a combo-box selection. Each change also fires a DESELECTED event, which is
		 * ignored so the work runs once.
		 */
		private void listenToCbChanges(ItemEvent e)
		{
			if (e.getStateChange() != ItemEvent.SELECTED)
				return;
			
			Runnable handleSelection = new Runnable()
			{
				// The flag is captured when the event arrives, not when the deferred runnable
				// runs: programmatic changes call setListening(false), setSelectedItem,
				// setListening(true) synchronously, so by run time the flag is already true again.
				final boolean isListening = d_cbListenerListening;
				
				@Override
				public void run()
				{
					EvdatorApp.getApp().beginWaitCursor();					
					
					String item = (String)e.getItem();
					if (isListening)
					{
						// If the user cancels the save prompt, the combo box is switched back to
						// CUSTOM_LIB and the library stays marked unsaved.
						if (checkSaveNewLib())
						{
							if (item == CUSTOM_LIB)
							{
								// Reopens the last user library as writable; with no stored path
								// or a failed load, resetSelection shows an empty untitled library
								// instead.
								String curLib = MerlinPrefs.get(MerlinPrefs.LIB_DLG_LAST_LIB);
								if (curLib != null && loadLibraryModel(curLib, false))
									loadList(d_libModel, d_libObjs);
								else
									resetSelection();
							}
							else
							{
								// Looks in the install folder first, then the app-data folder, the
								// same order loadPredefinedLibraries lists them. A missing file
								// makes deserialize return null without a warning, so a library
								// found only in app data falls through silently.
								String filePath = new File(d_libInfo.getLibInstallPath(), item).getPath();
								if (loadLibraryModel(filePath, true))
									loadList(d_libModel, d_libObjs);
								else
								{
									filePath = new File(d_libInfo.getLibAppDataPath(), item).getPath();
									if (loadLibraryModel(filePath, true))
										loadList(d_libModel, d_libObjs);
									else
										resetSelection();
								}
							}
							
							// Cleared in every branch, including a reset to an empty library,
							// since whatever is now shown has not been edited.
							d_libUnsaved = false;
						}
						else
						{
							// Stop listening so the reselection isn't handled again
							setListening(false);							
							// The runnable queued by this selection captures false and so does
							// nothing beyond updating the buttons.
							d_predefinedCb.setSelectedItem(CUSTOM_LIB);
							d_libUnsaved = true;		
							setListening(true);
						}
					}
						
					
					// Runs even when the event was ignored, since loading may have changed
					// d_readOnly.
					updateActions();
					EvdatorApp.getApp().endWaitCursor();						
				}
			};
			
			EventQueue.invokeLater(handleSelection);
		}

		/**
		 * Switches to an empty library named "untitled.vlib" without triggering the combo-box
		 * listener; the "vlib" extension makes it writable.
		 */
		private void resetSelection()
		{
			setListening(false);

			d_predefinedCb.setSelectedItem(CUSTOM_LIB);
			d_libModel = new ArrayList<>();
			loadList(d_libModel, d_libObjs);
			setCurrentLibrary("untitled." + libExtension, false);
			
			setListening(true);
		}
		
		/**
		 * Copying out of a library only reads it, so the "<--" button is not gated by d_readOnly.
		 */
		private void updateActions()
		{
			boolean modSel = !d_modelObjs.isSelectionEmpty();
			boolean libSel = !d_libObjs.isSelectionEmpty();

			d_deleteLibObjBtn.setEnabled(libSel && ! d_readOnly);
			d_loadFromLibBtn.setEnabled(libSel);

			d_deleteModelObjBtn.setEnabled(modSel);
			d_saveToLibBtn.setEnabled(modSel && ! d_readOnly);
		}
		
		/**
		 * Returns true when nothing is unsaved, when the user answers No (edits are dropped), or
		 * when the save succeeds. Returns false on Cancel, on closing the prompt, or when the save
		 * dialog is cancelled or writing fails.
		 */
		private boolean checkSaveNewLib()
		{
			if(d_libUnsaved)
			{
				int selection = JOptionPane.showConfirmDialog(this, Intl.intl("The current library has not been saved.  Would you like to do so now?"), Intl.intl("Save New Library") + "?", JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (selection == JOptionPane.YES_OPTION)
					return saveLibrary();
				if (selection == JOptionPane.CANCEL_OPTION || selection == JOptionPane.CLOSED_OPTION)
					return false;
				
				return true;
			}
			else
				return true;
		}
		
		/**
		 * Always asks for a file through serialize, even if the current library already has a
		 * path; on success that file becomes the current, writable library.
		 */
		public boolean saveLibrary()
		{
			File newLibFile = serialize(d_libModel);
			if (newLibFile == null)			
				return false;
			
			setCurrentLibrary(newLibFile.getAbsolutePath(), false);
			
			d_libUnsaved = false;
			return true;
		}
		
		/**
		 * Returns the written file, or null when the user cancels the chooser or writing fails
		 * (after a warning). The objects are placed in a fresh EvdatorData's root with the app's
		 * unit system and written with MerlinOOS.
		 */
		private File serialize(List<T> objs)
		{
	            EvdatorApp app = EvdatorApp.getApp();

	            guiJFXFileChooser chooser = new guiJFXFileChooser(d_vd.getNewFilename(FileUtil.Types.LIB), MerlinPrefs.get(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF), null, false, false, false,
	                new ExtensionFilter(Intl.intl("Evdator Library"), new String[] { "*.vlib" })
	            );
					
	            
	            File f = chooser.showSaveDialog();
	            
					if (f == null)
						return null;
					
					// Remembers the folder so the next open or save chooser starts there.
					MerlinPrefs.set(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF, f.getParent());
					
	            EvdatorData tempData = new EvdatorData(false);
	            Composite<T> root = d_getRoot.apply(tempData);
	            // The fresh container's root is cleared before filling, so the file holds exactly
	            // objs.
	            root.clear();
	            root.addAll(objs);
	            tempData.setUnitSystem(app.getUnitSystem());
	            
	            try (ObjectOutputStream oos = new MerlinOOS(new FileOutputStream(f)))
	            {
	                  oos.writeObject(tempData);
	            }
	            catch (IOException e)
	            {
	                  JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), Intl.intl("Error"), JOptionPane.WARNING_MESSAGE);
	                  e.printStackTrace();
	                  return null;
	            }
	            
	            return f;
		}
		
		/**
		 * Opens the file as a full model through EvdatorIO and returns its root's members, or null
		 * on failure. The callback passed to openModel cancels the progress object it receives. A
		 * missing file returns null silently; any other error warns only when showWarnings is set.
		 */
		private List<T> deserialize(String filename, boolean showWarnings)
		{
	            try {
	                  final EvdatorIO io = new EvdatorIO();
	                  EvdatorApp app = EvdatorApp.getApp();
	                  final EvdatorIO.OpenResult result;
	      
	                  result = io.openModel(this, filename, (progress, runnable) -> {
	                        progress.cancel();
	                  }, EvdatorOIS.DM_DEFAULT, app.getComponents(IInputStreamFeatureHandler.class));
	      
	                  EvdatorData data = result.data;
	                  // Copied into a new list so the library list can be edited without touching
	                  // the loaded data's collection.
	                  return new ArrayList<T>(d_getMembers.apply(d_getRoot.apply(data)));
	            } catch (FileNotFoundException e) {
	                  return null;
	            } catch (Exception e) {
	                  if (showWarnings)
	                        JOptionPane.showMessageDialog(EvdatorApp.getApp().getActiveFrame(), String.format(Intl.intl("The file \"%s\" could not be read."), filename));
	                  return null;
	            }
		}
		
		/**
		 * On failure d_libModel is left as it was; the return value tells whether it was replaced.
		 */
		public boolean loadLibraryModelFromFile(String filename, boolean showWarnings)
		{
			List<T> newLibModel = deserialize(filename, showWarnings);
			if (newLibModel != null)
				d_libModel = newLibModel;
			
			return newLibModel != null;
		}
		
		/**
		 * Prompts and loads a library file.
		 * @return true if a library was loaded
		 */
		private boolean loadLibraryModel()
		{
			// Asked before the chooser so unsaved edits are not lost by opening another file.
			if (!checkSaveNewLib())
				return false;
			
			// Model files are accepted too, but setCurrentLibrary then marks them read-only
			// because their extension is not "vlib".
			guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF), null, false, false, false,
					new ExtensionFilter(Intl.intl("Evdator Profile Library"), new String[] { "*.vlib" }),
					new ExtensionFilter(Intl.intl("Evdator Model File (Read-only)"), new String[] { "*.vnts" })
				);
			
				File f = chooser.showOpenDialog();
				if (f == null)
					return false;
					
				MerlinPrefs.set(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF, f.getParent());
			
				// Passed as not predefined, so the chosen path is remembered as the last library.
				return loadLibraryModel(f.getAbsolutePath(), false);
		}
		
		/**
		 * Loads a file into d_libModel and makes it current; the JList is not refreshed here, so
		 * callers follow with loadList. The finally block ends the wait cursor on the early-return
		 * path as well.
		 */
		private boolean loadLibraryModel(String filename, boolean predefined)
		{
			try
			{
				beginWaitCursor();
				if (!loadLibraryModelFromFile(filename, true))
					return false;
				else			
					setCurrentLibrary(filename, predefined);
				
				return true;
			}
			finally
			{
				endWaitCursor();
			}
		}
		
		private void setCurrentLibrary(String lib, boolean predefined)
		{
			d_currentLib = lib;
			File f = new File(d_currentLib);
			
			// Read-only when predefined, or when the second element from
			// FilenameManager.splitFilename is not "vlib" ignoring case; "parts.VLIB" therefore
			// stays writable.
			d_readOnly = predefined || !FilenameManager.splitFilename(lib)[1].equalsIgnoreCase(libExtension);
			
			// Predefined libraries become read-only without a message; only user-chosen files get
			// this notice.
			if (d_readOnly && !predefined)
					JOptionPane.showMessageDialog(this, String.format(Intl.intl("Library %s is open for reading only."), f.getName()), Intl.intl("Read-only Access"), JOptionPane.INFORMATION_MESSAGE);

			String libLabel = String.format(Intl.intl("Library: %s"), f.getName());
			String fullLabel = String.format(Intl.intl("Library: %s"), f.getAbsolutePath());
			
			d_libLbl.setText(libLabel);
			d_libLbl.setToolTipText(fullLabel);
			// Predefined paths are not stored, so choosing CUSTOM_LIB returns to the last library
			// the user picked or saved.
			if (!predefined)
				MerlinPrefs.set(MerlinPrefs.LIB_DLG_LAST_LIB, lib);
		}
		
		/**
		 * After a successful load, shows the library and moves the combo box to CUSTOM_LIB without
		 * letting its listener reload anything.
		 */
		private class LoadLibraryAction implements ActionListener
      {
            public void actionPerformed(ActionEvent evt)
            {
                  if (loadLibraryModel())
                  {
                        loadList(d_libModel, d_libObjs);
                        
                        setListening(false);;
                        d_predefinedCb.setSelectedItem(CUSTOM_LIB);
                        setListening(true);;
                        d_libUnsaved = false;
                  }
            }
      }
		
		private void setListening(boolean listening)
		{
			d_cbListenerListening = listening;
		}
		
      /**
       * Marks the library unsaved only when at least one object was copied into it.
       */
      private class SaveToLibraryAction implements ActionListener
      {
            public void actionPerformed(ActionEvent evt)
            {
                  Application.getApp().beginWaitCursor();
            	
                  if (!copyListSelection(d_modelObjs, d_libObjs, d_libModel).isEmpty())
                        d_libUnsaved = true;
                  
                  Application.getApp().endWaitCursor();
            }
      }
      
      /**
       * Copies selected library objects into the dialog's model list, then adds the same clones to
       * the live model as one undo step named "New Profile".
       */
      private class LoadFromLibraryAction implements ActionListener
      {
            public void actionPerformed(ActionEvent evt)
            {
                  Application.getApp().beginWaitCursor();
            	
                  List<T> added = copyListSelection(d_libObjs, d_modelObjs, d_curModel);
                       
                  if (!added.isEmpty())
                  {
                  	// Updates are paused so the model is not refreshed while objects are being
                  	// added one at a time.
                  	d_vd.pauseUpdates();
            	
                  	Undo.begin(Intl.intl("New Profile"));                        
                  	Composite<T> root = d_getRoot.apply(d_vd);
                  	Collection<T> objs = d_getMembers.apply(root);
      					// The member count passed here is read before the clones are added to the
      					// root.
      					AddObject.add(d_vd, root, objs.size(), added);
      					Undo.end(d_vd);
      					
      					d_vd.resumeUpdates();
                  }
                  Application.getApp().endWaitCursor();
            }
      }
      
      private class SaveLibraryAction implements ActionListener
      {
            public void actionPerformed(ActionEvent evt)
            {
                  saveLibrary();
            }
      }

      /**
       * loadList runs even when createLibrary returned early after a cancelled prompt; it then
       * just redisplays the unchanged library.
       */
      private class CreateLibraryAction implements ActionListener
      {
            public void actionPerformed(ActionEvent evt)
            {
            	createLibrary();
           		
                  loadList(d_libModel, d_libObjs);
            }
      }
      
		/**
		 * Starts an empty, writable library marked unsaved, so leaving it triggers the save
		 * prompt; nothing happens if the user cancels the prompt for the previous one.
		 */
		public void createLibrary()
		{
			if (!checkSaveNewLib())
          	return;
          d_libModel = new ArrayList<T>();
          d_libUnsaved = true;
			setCurrentLibrary("untitled.vlib", false);
          setListening(false);;
          d_predefinedCb.setSelectedItem(CUSTOM_LIB);
          setListening(true);;
		}
      
		@SneakyThrows
		public List<T> copyListSelection(JList<T> jlistBeingCopied, JList<T> jlistCopiedTo, List<T> containerCopiedTo)
		{
			List<T> objsToCopy = jlistBeingCopied.getSelectedValuesList();
			if (objsToCopy.isEmpty())
				return Collections.emptyList();
			
			// Insertion-ordered map from each original to its clone.
			Map<T, T> replacements = new LinkedHashMap<T, T>();
			
			for (T prof : objsToCopy)
			{
				String newName = getNewName(prof, containerCopiedTo);
				T newProf = (T)prof.clone();
				if (!newName.equals(prof.getName()))
					newProf.setName(newName);
	
				replacements.put(prof, newProf);
			}
	      
	      // Each original is swapped for its clone at the same index, so the returned list keeps
	      // the selection's order.
	      for (T prof : replacements.keySet())
	      {
	      	int replIndex = objsToCopy.indexOf(prof);
	      	objsToCopy.remove(replIndex);
	      	objsToCopy.add(replIndex, replacements.get(prof));	      	      	
	      }
	      
	      containerCopiedTo.addAll(objsToCopy);
	      
	      // The whole target JList is rebuilt from its backing list, which drops that list's
	      // current selection.
	      loadList(containerCopiedTo, jlistCopiedTo);
	      
	      return objsToCopy;
		}
		
		/**
		 * Appends " (n)" with increasing n until the name is unused in the container. Example:
		 * with "Beam" and "Beam (1)" present, "Beam" fails, "Beam (1)" fails, and "Beam (2)" is
		 * returned.
		 */
		private String getNewName(INamed namedObj, Collection<? extends INamed> containerCopiedTo)
		{
			String baseName = namedObj.getName();
			String newName = baseName;
			int i = 1;
			
			boolean alreadyExists = false;
			do
			{
				alreadyExists = false;
				for(INamed o : containerCopiedTo)
				{
					if (o.getName().equals(newName))
					{
						alreadyExists = true;
						break;
					}
				}
				if (alreadyExists)
					newName = baseName + " (" + i++ + ")";					
			} while(alreadyExists);
			
			return newName;
		}

		
		/**
		 * Replaces the JList's content with the list's current elements; the JList always uses the
		 * DefaultListModel set in the constructor, so the cast holds.
		 */
		private void loadList(List<T> from, JList<T> to)
		{
			@SuppressWarnings("unchecked")
			DefaultListModel<T> model = (DefaultListModel<T>)to.getModel();
			
			model.removeAllElements();
			model.addAll(from);
		}
		
		/**
		 * Shared by both lists: applies the app's cell decoration, then shows each element's name
		 * as the text.
		 */
		private class ManagerRenderer extends DefaultListCellRenderer
		{
			private static final long serialVersionUID = -7049889130747457100L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        guiUtil.decorateCellRenderer(d_vd, list::repaint, value, this, isSelected, cellHasFocus);
        T obj = (T)value;
        setText(obj.getName());
			return this;
			}
			
		}

		/**
		 * Resolves once the two folders searched for predefined libraries: one under the install
		 * directory and one under the app-data directory. The localized name also forms the dialog
		 * title.
		 */
		public static class LibraryInfo
		{
			private final String d_predefinedLibInstallPath;
			private final String d_predefinedLibAppDataPath;;
			private final String name;
			
			public LibraryInfo(String name, String installPathTail, String libPathTail)
			{
				EvdatorApp app = EvdatorApp.getApp();
				this.name = Intl.intl(name); 
				d_predefinedLibInstallPath = new File(app.getInstallDir(), installPathTail).getPath();
				d_predefinedLibAppDataPath = new File(app.getAppDataDir(), libPathTail).getPath();
			}
			
			public File getLibInstallPath()
			{
				return new File(d_predefinedLibInstallPath); 
			}
			
			public File getLibAppDataPath()
			{
				return new File(d_predefinedLibAppDataPath);
			}
		}
      
      /**
       * Deletes selected model objects from the live model through a UI operation, then rebuilds
       * d_curModel from the live root and refreshes the list and the optional manager callback.
       */
      private class DeleteModelObjectsAction extends KeyAdapter implements ActionListener
      {
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			delete(d_modelObjs, d_curModel);
		}
		
		private void delete(JList<T> modelObjs, List<T> curModel)
		{
			// The selection is captured before the operation runs, since the list is rebuilt
			// inside it.
			final List<T> objs = modelObjs.getSelectedValuesList();
			AMerlinOp op = new AMerlinOp()
			{
	      		@Override
	      		public void run(EvdatorApp app, EvdatorData md)
	      		{
	      			Delete.uiDelete(EvdatorApp.getApp(), md, new HashSet<>(objs), true);
	      			curModel.clear();
	      			// The member snapshot is taken under a read lock on the data.
	      			EvdatorData.ReadLock readLock = d_vd.lockRead();
	      			
	      			curModel.addAll(d_getMembers.apply(d_getRoot.apply(d_vd)));
	      			
	      			readLock.close();

					loadList(curModel, modelObjs);
					if (d_updateMgr != null)
						d_updateMgr.run();
	      		}
			};
			
			// The operation is run through UIHook with a label identifying this action.
			UIHook.run(LibraryDlg.this, "LibraryDlg.DeleteAction.actionPerformed", op, 0);
		}
		
		/**
		 * Delete key release deletes the selection; any other key goes to the KeyAdapter default.
		 */
		public void keyReleased(KeyEvent e)
		{
			switch(e.getKeyCode())
			{
			case KeyEvent.VK_DELETE:
				delete(d_modelObjs, d_curModel);
				break;
			default:
				super.keyReleased(e);
			}
		}
      }
      
      /**
       * Removes selected objects from the in-memory library only; the file changes only when the
       * library is saved.
       */
      private class DeleteLibraryObjectsAction extends KeyAdapter implements ActionListener
      {
            public void actionPerformed(ActionEvent evt)
            {
            	delete();
            }
            @Override
            public void keyReleased(KeyEvent e) {
                  switch(e.getKeyCode())
                  {
                  case KeyEvent.VK_DELETE:
                  	delete();
                        break;
                  default:
                        super.keyReleased(e);
                  }
            }
            
            private void delete()
            {
            	if (deleteObjs(d_libObjs, d_libModel))
                    d_libUnsaved = true;
            }
      }
      
      // Removes the selected objects from the backing list and refreshes the JList
      private boolean deleteObjs(JList<T> jlist, List<T> domain)
      {
          List<T> objs = jlist.getSelectedValuesList();
          if (objs.isEmpty())
        	  return false;
          
          // removeAll drops every element equal to a selected one, then the JList is rebuilt.
          domain.removeAll(objs);
          loadList(domain, jlist);
          
          return true;
      }
      
      /**
       * Hiding is refused if the user cancels the save prompt; showing first fills the combo box
       * with predefined libraries.
       */
      @Override
      public void setVisible(boolean visible)
      {
            if (!visible)
            {
            	if (!checkSaveNewLib())
            		return;
            }
            else
            	init();
            
            super.setVisible(visible);
      }
      
      /**
       * Shows the wait cursor while the predefined library folders are scanned.
       */
      private void init()
      {
            EvdatorApp.getApp().beginWaitCursor();
            
            loadPredefinedLibraries();
            
            EvdatorApp.getApp().endWaitCursor();
      }
      
		private void loadPredefinedLibraries()
		{
			
			/* 
			 * Lists the library files found in the predefined library folders, skipping anything that isn't a "vlib" file.
			 */			
			File[] installFolderFiles = d_libInfo.getLibInstallPath().listFiles();
			// listFiles returns null for a missing folder or an I/O error; processFiles skips null
			// arrays.
			File[] appDataFiles = d_libInfo.getLibAppDataPath().listFiles();
			
			Consumer<File[]> processFiles = (files) ->
			{
				if (files == null)
					return;
								
				for(File f : files)
				{
					// The suffix test is case-sensitive, so a file ending in ".VLIB" is not
					// listed.
					if (!f.isFile() || !f.getName().endsWith(libExtension))
						continue;
					
					d_predefinedCb.add(f.getName());
				}
			};
			
			
			processFiles.accept(installFolderFiles);
			processFiles.accept(appDataFiles);
			// CUSTOM_LIB is added last and selected, so the dialog opens on the user's own library
			// rather than a predefined one.
			d_predefinedCb.add(CUSTOM_LIB);
			d_predefinedCb.setSelectedItem(CUSTOM_LIB);	
		}
}
