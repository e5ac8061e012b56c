/*
 * Provides the material editing dialog on top of the generic material dialog, working against one
 * MaterialDB and the application's data events. Each user action (create, import, remove, remove
 * unused, commit edits) wraps its work in an AMerlinOp and passes it to UIHook.run. Create, import
 * and commit take the data write lock and record an undo entry before changing anything. Create
 * and import collect exceptions from inside the op into a list and show the first one once
 * UIHook.run returns. Commit queues its error dialog onto the Swing event thread instead.
 */
package evdator.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melvotra.gui.guiJFXFileChooser;
import melvotra.image.IImage;
import melvotra.image.ImageManager;
import melvotra.io.FilenameManager;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.Texture;
import melvotra.scene3d.gui.materialdlg.AMaterialDialog;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.Delete;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.material.MaterialDB;
import evdator.unitsystem.UnitSystem;
import evdator.util.Dependencies;

public class MaterialDlg extends AMaterialDialog<Material, MaterialDB> {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads the event source from EvdatorApp.getApp().getData(), so the application and its data
	 * must exist before the dialog is built.
	 */
	public MaterialDlg(JFrame parent, MaterialDB texDB, Material newChoice, boolean addNoneEntry) {
		super(parent, Intl.intl("Materials"), EvdatorApp.getApp().getData().getEvents(), Material.class, texDB, newChoice, addNoneEntry);
	}
	
	public void actionNew(ActionEvent e) {
		// Stops before any prompt when preSave() returns false.
		if (!preSave()) { return; }
		// The op cannot return a value, so failures are handed back to this method through this
		// list.
		final List<Exception> exceptions = new ArrayList<>();
		AMerlinOp op = new AMerlinOp() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				// The prompt runs inside the op before the lock is taken; a cancelled prompt
				// (null) ends the op with no undo entry and no change.
				String name = JOptionPane.showInputDialog(MaterialDlg.this, Intl.intl("Enter material name:"));
				if (name == null) { return; }
				// Try-with-resources releases the write lock even when adding the material throws.
				try (final EvdatorData.WriteLock l = md.lockWrite()) {
					// Records the undo entry before the database changes, so the whole creation
					// sits after it.
					Undo.insertEntry_breakChain(md);
					// An empty name becomes the localized "untitled", so every material gets a
					// non-empty name.
					if (name.equals("")) { name = Intl.intl("untitled"); }
					// A null texture gives the new material attributes with no diffuse image.
					MatAttrs matAttrs = newAttrs(null);
					final Material newMat = new Material(name, matAttrs);
					d_texDB.add(newMat);
					d_texDB.importToDB(newMat);
					setChoice(newMat);
				} catch (final Exception ioe) {
					exceptions.add(ioe);
				}
			}
		};
		UIHook.run(UIHook.getComponent(e), Intl.intl("Create New Materials"), op, 0);
		// Only the first collected exception is shown.
		if (!exceptions.isEmpty()) { showException(exceptions.get(0), Intl.intl("Error creating material.")); }
	}

	public void actionImport(ActionEvent e) {
		if (!preSave()) { return; }
		// Allows several files, opens in the directory stored under OPEN_DIR_PREF and offers the
		// database's own file filters.
		guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, true, true, false, d_texDB.getFileFilters());
		final List<File> texfiles = chooser.showOpenMultipleDialog();
		// A null or empty result means the chooser was cancelled, and nothing is done.
		if (texfiles == null || texfiles.isEmpty()) { return; }
		final List<Material> newMaterials = new ArrayList<>(texfiles.size());
		final List<Exception> exceptions = new ArrayList<>();
		AMerlinOp op = new AMerlinOp() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				// TODO check if materials already in MaterialDB exist.
				// TODO Prompt user if duplicates should be created
				File newDefaultDir = null;
				try (final EvdatorData.WriteLock l = md.lockWrite()) {
					Undo.insertEntry_breakChain(md);
					boolean selected = false;
					for (File texFile : texfiles) {
						// Each image is loaded through the ImageManager cache with verification; a
						// load failure throws and ends the loop.
						IImage img = ImageManager.getImage(texFile.getAbsolutePath(), ImageManager.CACHE | ImageManager.VERIFY, 0);
						// The material is named after the first part FilenameManager.splitFilename
						// returns for the file's name.
						String name = FilenameManager.splitFilename(texFile.getName())[0];
						// The image becomes a repeated texture bound to the UV set named "uvset".
						Texture diffTex = Texture.repeated(img, "uvset");
						IMatAttrs matAttrs = newAttrs(diffTex);
						final Material newMat = new Material(name, matAttrs);
						d_texDB.add(newMat);
						d_texDB.importToDB(newMat);
						newMaterials.add(newMat);
						// Only the first file becomes the dialog's choice and the new default for
						// the image button.
						if (!selected) { setChoice(newMat); selected = true; newDefaultDir = texFile; }
					}
				} catch (final Exception ioe) {
					// An exception ends the loop, and materials added before it stay in the
					// database.
					exceptions.add(ioe);
				}
				// Runs outside the lock and even after a failure, as long as at least one file was
				// imported.
				if (newDefaultDir != null) {
					final File dir = newDefaultDir;
					// The default file is set through md.uiLater, not directly from the op.
					md.uiLater(() -> getImageBtnListener().setDefaultFile(dir));
				}
			}
		};
		UIHook.run(UIHook.getComponent(e), Intl.intl("Import Materials"), op, 0);
		if (!exceptions.isEmpty()) { showException(exceptions.get(0), Intl.intl("Error importing material.")); }
	}
	
	@SuppressWarnings("synthetic-access")
	public void actionRemoveUnused(ActionEvent e) {
		AMerlinOp op = new AMerlinOp() {
			public void run(EvdatorApp app, EvdatorData md) {
				List<Material> unused = new ArrayList<>();
				// A material is a candidate when it is not in use and is stored locally in
				// md.materials; global-database materials are never offered for deletion.
				Set<Material> inuse = md.getMaterialsInUse();
				Predicate<Material> filter = Filters.<Material>reject(inuse).and((mat) -> md.materials.isLocal(mat));
				unused = new ArrayList<>(md.materials.flatten(Material.class, filter));
				// When no candidate remains, only a warning is shown and nothing is deleted.
				if (unused.isEmpty()) { 
					JOptionPane.showMessageDialog(MaterialDlg.this, Intl.intl("All unused materials are stored in the global database and will not be deleted."), Intl.intl("Delete Warning"), JOptionPane.WARNING_MESSAGE); 
					return; 
				}
				Delete.uiDelete(app, md, unused, true);	
			}
		};
		UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveUnusedAction.actionPerformed", op, 0);
	}
	
	public void actionRemove(ActionEvent e) {
		// Does nothing when no material is selected.
		if (d_choice == null) { return; }
		AMerlinOp op = new AMerlinOp() {
			public void run(EvdatorApp app, EvdatorData md) {
				// d_choice is read when the op runs, not when the button is pressed.
				Material toRemove = (Material) d_choice;
				Delete.uiDelete(app, md, Arrays.asList(toRemove), true);
			}
		};
		UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveAction.actionPerformed", op, 0);
	}

	/**
	 * Sets the size, merges every preview attribute (IMatAttrs.ALL) into the current attributes,
	 * notifies each object that references the material, then writes the material to its file, all
	 * under one write lock and undo entry. The cast assumes the entry's attributes are MatAttrs.
	 */
	@SuppressWarnings("synthetic-access")
	protected void commitMaterial(final Material entry, final UnitDouble width, final UnitDouble height, final IMatAttrs previewAttrs, final Component source) {
		AMerlinOp op = new AMerlinOp() {
			@SuppressWarnings("unchecked")
			public void run(EvdatorApp app, EvdatorData md) {
				try (final EvdatorData.WriteLock lock = md.lockWrite()) {
					Undo.insertEntry_breakChain(md);
					try {
						entry.setSize(width, height);
						final MatAttrs attrs = (MatAttrs) entry.getAttributes();
						entry.setAttributes(attrs.mergeWith(previewAttrs, IMatAttrs.ALL));
						// Notify every object that references the edited material
						Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
						// Matches by identity, and the identity set keeps each referencing object
						// once, in the order found, so changedEvt fires once per object.
						Dependencies.getObjReferences(md, (o) -> o == entry, (r, e) -> referencing.add(r));
						for (IMerlinObj ref : referencing) { ref.changedEvt(); }
						// The file is written only after every referencing object has been
						// notified; a failure here still leaves the in-memory changes applied.
						md.materials.updateFile(entry);
					} catch (final Exception exp) { SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							guiUtil.showError(source, Intl.intl("Error"), Intl.intl("Error saving material to file."), exp);
						}
					}); }
				}
			}
		};
		// The dialog itself is passed as the component for the op.
		UIHook.run(this, Intl.intl("Edit Material"), op, 0);
	}

	/**
	 * Every dialog of this class shares the same listener instance.
	 */
	@Override
	protected ImageBtnListener getImageBtnListener() { return ImageBtnListener.INSTANCE; }
	/**
	 * Unit sources are looked up with false as the second argument, whereas MerlinValueFields
	 * passes true.
	 */
	protected IUnitSrc getLengthUnit() { return UnitSystem.getType(UnitSystem.LENGTH, false); }
	protected IUnitSrc getPercentageUnit() { return UnitSystem.getType(UnitSystem.PERCENT, false); }
	protected IUnitSrc getUnitlessUnit() { return UnitSystem.getType(UnitSystem.NONE, false); }
}
