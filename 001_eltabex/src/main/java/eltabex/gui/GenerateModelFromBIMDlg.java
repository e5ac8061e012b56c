/*
 * Edits the options used to build a model from BIM data. The constructor copies the given
 * GenFromBIMOpts into widgets, and applyOpts writes the widget values back into an options object.
 * That object can be the same one or another one, so the caller decides whether edits take effect,
 * for example only after OK. The widgets are a keep-originals flag, door and window hole
 * thickening percentages, and one check box for each of the five ImportType components.
 */
package eltabex.gui;

import javax.swing.JFrame;

import org.jscience.physics.units.NonSI;

import eltabex.Intl;
import eltabex.domain.geom.ImportType;
import eltabex.gui.actions.GenerateModelFromBIMAction;

import melvotra.gui.GridBagHelper;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;

public class GenerateModelFromBIMDlg extends guiDialog{
   private static final long serialVersionUID = 1L;
   private final guiCheckBox d_keepOriginal;
   private final guiCheckBox d_includeSlabs;
   private final guiCheckBox d_includeWalls;
   private final guiCheckBox d_includeDoors;
   private final guiCheckBox d_includeWindows;
   private final guiCheckBox d_includeRemoves;
   /**
    * Not final, unlike the check boxes, although both fields are assigned only in the constructor.
    */
   private ValueField<UnitDouble> d_thickenDoors;
   private ValueField<UnitDouble> d_thickenWindows;

   public GenerateModelFromBIMDlg(JFrame owner, GenerateModelFromBIMAction.GenFromBIMOpts opts) {
         super(owner, Intl.intl("Generate Settings"), guiDialog.OK | guiDialog.CANCEL);
      d_keepOriginal = new guiCheckBox(Intl.intl("Keep Original Objects"));
      d_keepOriginal.setSelected(opts.getKeepOriginal());

      // Both thickening fields accept any percentage of zero or more; negative values are outside
      // the field's valid range.
      d_thickenDoors = ValueFields.udFld(opts.getThickenDoors(), UnitDoubleVR.ge(0.0, NonSI.PERCENT));
      d_thickenWindows = ValueFields.udFld(opts.getThickenWindows(), UnitDoubleVR.ge(0.0, NonSI.PERCENT));

      d_includeSlabs = new guiCheckBox(Intl.intl("Generate Slabs")); d_includeSlabs.setSelected(opts.isComponentEnabled(ImportType.SLAB));
      d_includeWalls = new guiCheckBox(Intl.intl("Generate Walls")); d_includeWalls.setSelected(opts.isComponentEnabled(ImportType.WALL));
      d_includeDoors = new guiCheckBox(Intl.intl("Generate Doors")); d_includeDoors.setSelected(opts.isComponentEnabled(ImportType.DOOR));
      d_includeWindows = new guiCheckBox(Intl.intl("Generate Windows")); d_includeWindows.setSelected(opts.isComponentEnabled(ImportType.WINDOW));
      d_includeRemoves = new guiCheckBox(Intl.intl("Remove Space Annotations")); d_includeRemoves.setSelected(opts.isComponentEnabled(ImportType.REMOVE));

      MultiLineLabel warningLabel = new MultiLineLabel(Intl.intl("Warning: Geometry conversion from BIM is approximate! Make sure to review the resulting geometry."));

      guiPanel p = getDialogPane();
      GridBagHelper gb = new GridBagHelper(p);

      gb.addTitle(Intl.intl("Options"));
      gb.indent();
      gb.addRow(d_keepOriginal);
      // The tooltip explains that thickening enlarges the door or window hole by the percentage in
      // each direction, so that it cuts fully through the wall.
      guiLabel thickenDoorsLabel = guiUtil.lbl(Intl.intl("Thicken door hole:"), Intl.intl("Expand the hole generated from doors by this percentage in each direction.\nThis can help ensure it fully pierces the walls."));
      gb.addRow(thickenDoorsLabel, d_thickenDoors);
      guiLabel thickenWindowsLabel = guiUtil.lbl(Intl.intl("Thicken window hole:"), Intl.intl("Expand the hole generated from windows by this percentage in each direction.\nThis can help ensure it fully pierces the walls."));
      gb.addRow(thickenWindowsLabel, d_thickenWindows);
      gb.unindent();

      // Each component box controls one ImportType, and REMOVE is labelled as removing space
      // annotations rather than generating geometry.
      gb.addTitle(Intl.intl("Components"));
      gb.indent();
      gb.addRow(d_includeSlabs);
      gb.addRow(d_includeWalls);
      gb.addRow(d_includeDoors);
      gb.addRow(d_includeWindows);
      gb.addRow(d_includeRemoves);
      gb.unindent();
      gb.addFilledRow(warningLabel);

      gb.finalizeRows();
   }

   /**
    * Writes every field, so it also overwrites settings the user left unchanged. Calling it with
    * the constructor's opts object after OK makes the edits take effect, and skipping it after
    * Cancel leaves the options as they were.
    */
   public void applyOpts(GenerateModelFromBIMAction.GenFromBIMOpts opts) {
      opts.setKeepOriginal(d_keepOriginal.isSelected());
      opts.setThickenDoors(d_thickenDoors.getValue());
      opts.setThickenWindows(d_thickenWindows.getValue());
      opts.setComponentEnabled(ImportType.SLAB, d_includeSlabs.isSelected());
      opts.setComponentEnabled(ImportType.WALL, d_includeWalls.isSelected());
      opts.setComponentEnabled(ImportType.DOOR, d_includeDoors.isSelected());
      opts.setComponentEnabled(ImportType.WINDOW, d_includeWindows.isSelected());
      opts.setComponentEnabled(ImportType.REMOVE, d_includeRemoves.isSelected());
   }
}
