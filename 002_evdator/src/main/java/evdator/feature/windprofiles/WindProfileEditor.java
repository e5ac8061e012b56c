/*
 * Swing editor for one wind profile, made of name and description fields, a curve-fit combo and an
 * embedded function table and plot editor. init loads a profile into the widgets and attaches
 * listeners that redraw the curve when the table or the curve type changes. The panel's
 * validateData blocks saving until the table meets the chosen curve's rules. commit writes the
 * widgets back to the profile inside an undoable, write-locked operation. Observers attach to the
 * panel, whose modified flag drives isModified.
 */
package evdator.feature.windprofiles;

import java.util.ArrayList;
import java.util.Observer;

import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import melvotra.gui.IEditor;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.util.Pair;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.value.PiecewiseFunction1d;
import evdator.feature.windprofiles.WindProfile.CurveType;
import evdator.gui.guiUtil;
import evdator.util.MerlinUtil;

public class WindProfileEditor implements IEditor<WindProfile> {
   private final guiPanel d_panel;
   private final guiTextField d_nameField;
   private final guiTextField d_descriptionField;
   private final guiComboBox<CurveType> d_graphTypeCombo;
   private final WindProfileFunction1dEditor editor;

   public WindProfileEditor() {
      this.d_nameField = new guiTextField();
      this.d_descriptionField = new guiTextField();
      this.d_graphTypeCombo = guiUtil.newCombo((t) -> {
         return t != null ? guiUtil.encodeToHtmlLabels(t.name, t.desc) : new Pair(Intl.intl("<mixed>"), (Object)null);
      }, CurveType.values());
      this.editor = new WindProfileFunction1dEditor(WindProfile.PROP_FUNDAMENTAL);
      this.d_panel = new guiPanel(new MigLayout("fill, insets 0")) {
         // Checks run in order and stop at the first failure: row count, then angle coverage, then
         // periodicity. For example, a CUBIC curve with 2 rows fails the row check, which needs 3,
         // before any angles are examined.
         public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
               return false;
            } else {
               int numRows = WindProfileEditor.this.editor.getTableModel().getRowCount();
               CurveType cur = (CurveType)WindProfileEditor.this.d_graphTypeCombo.getSelectedItem();
               if (numRows < cur.minPointsReq) {
                  String msg = String.format(Intl.intl("%1$s curve requires %2$s points."), cur.desc, cur.minPointsReq);
                  JOptionPane.showMessageDialog(this, msg, Intl.intl("Incomplete Entries"), JOptionPane.ERROR_MESSAGE);
                  return false;
               } else {
                  ArrayList<Double> degreeList = WindProfileEditor.this.getDegreeList();
                  // TRIG needs every quarter angle within 1e-6. The other curve types only need
                  // the 0 and 360 endpoints, which the next branch checks.
                  if (cur == CurveType.TRIG && !MerlinUtil.containsAll(degreeList, 1.0E-6, 0.0, 90.0, 180.0, 270.0, 360.0)) {
                     JOptionPane.showMessageDialog(this, Intl.intl("Table must include all required angles: [0, 90, 180, 270, 360]"), Intl.intl("Incomplete Entries"), JOptionPane.ERROR_MESSAGE);
                     return false;
                  } else if (!MerlinUtil.containsAll(degreeList, 1.0E-6, 0.0, 360.0)) {
                     JOptionPane.showMessageDialog(this, Intl.intl("The data points should start with angle 0 and end with angle 360."), Intl.intl("Incomplete Entries"), JOptionPane.ERROR_MESSAGE);
                     return false;
                  } else if (!WindProfileEditor.this.checkForPeriodic()) {
                     JOptionPane.showMessageDialog(this, Intl.intl("Wind Profile data is not periodic."), Intl.intl("Errors in Table"), JOptionPane.ERROR_MESSAGE);
                     return false;
                  } else {
                     return true;
                  }
               }
            }
         }
      };
      guiPanel editPanel = new guiPanel(new MigLayout("insets 0"));
      editPanel.add(new guiLabel(Intl.intl("Name:")), "growx");
      editPanel.add(this.d_nameField, "growx, wrap");
      editPanel.add(new guiLabel(Intl.intl("Description:")));
      editPanel.add(this.d_descriptionField);
      // The wrap after the name field puts the description on the second row, and the 195 gap
      // pushes the curve-fit label to the right on that row.
      editPanel.add(new guiLabel(Intl.intl("Curve Fit:")), "gap 195");
      editPanel.add(this.d_graphTypeCombo);
      this.d_panel.add(editPanel, "growx, wrap");
      guiPanel grafPanel = new guiPanel(new MigLayout("fill, insets 0"));
      grafPanel.add(this.editor, "grow, span 2");
      this.d_panel.add(grafPanel, "grow, push, span 2");
   }

   public void init(WindProfile dataObj) {
      // A null profile disables the panel and clears the modified flag without touching the field
      // contents.
      if (dataObj == null) {
         this.d_panel.setEnabled(false);
         this.d_panel.setModified(false);
      } else {
         this.d_nameField.setText(dataObj.getName());
         this.d_descriptionField.setText((String)dataObj.get(WindProfile.DESC));
         this.d_graphTypeCombo.setSelectedItem(dataObj.get(WindProfile.GRAPH_TYPE));
         // The loader is chosen by the stored curve type; anything other than LINEAR or CUBIC,
         // including a null type, uses the trigonometric loader.
         if (dataObj.get(WindProfile.GRAPH_TYPE) == CurveType.LINEAR) {
            this.editor.loadValueLinear(dataObj.get(WindProfile.FUNC).toPiecewise(Unit.ONE));
         } else if (dataObj.get(WindProfile.GRAPH_TYPE) == CurveType.CUBIC) {
            this.editor.loadValueCubicSpline(dataObj.get(WindProfile.FUNC).toPiecewise(Unit.ONE));
         } else {
            this.editor.loadValueTrigonometric(dataObj.get(WindProfile.FUNC).toPiecewise(Unit.ONE));
         }

         guiDefaultTableModel tableModel = this.editor.getTableModel();
         // Table edits redraw only when the function editor validates quietly. The boolean tells
         // updateCurve whether all of 0, 90, 180, 270 and 360 are present.
         tableModel.addTableModelListener((e) -> {
            if (this.editor.validateData(false, false)) {
               CurveType cur = (CurveType)this.d_graphTypeCombo.getSelectedItem();
               ArrayList<Double> degreeList = this.getDegreeList();
               this.editor.updateCurve(cur, MerlinUtil.containsAll(degreeList, 1.0E-6, 0.0, 90.0, 180.0, 270.0, 360.0));
            }
         });
         // Curve-type changes redraw without the validation gate that table edits go through.
         this.d_graphTypeCombo.addActionListener((evt) -> {
            CurveType cur = (CurveType)this.d_graphTypeCombo.getSelectedItem();
            ArrayList<Double> degreeList = this.getDegreeList();
            this.editor.updateCurve(cur, MerlinUtil.containsAll(degreeList, 1.0E-6, 0.0, 90.0, 180.0, 270.0, 360.0));
         });
         // Built-in default profiles are shown read-only by disabling the panel. Modified is reset
         // last so that loading values does not count as an edit.
         this.d_panel.setEnabled(!(Boolean)dataObj.get(WindProfile.IS_DEFAULT));
         this.d_panel.setModified(false);
      }
   }

   public boolean isModified() {
      return this.d_panel.isModified();
   }

   /**
    * Clears the modified flag first and returns null for a null profile. Otherwise it runs the
    * writes as an AMerlinOp through UIHook.run and returns the same object it was given.
    */
   public WindProfile commit(WindProfile dataObj) {
      this.d_panel.setModified(false);
      if (dataObj == null) {
         return null;
      } else {
         AMerlinOp op = new AMerlinOp() {
            public void run(EvdatorApp app, EvdatorData md) {
               Undo.begin(Intl.intl("Edit Wind Profiles"));

               try (EvdatorData.WriteLock lock = md.lockWrite()) {
                  // The undo entry is recorded before any property changes, so a restore brings
                  // back the pre-edit values.
                  Undo.insertUndoEntry_restore(md, dataObj);
                  dataObj.setName(WindProfileEditor.this.d_nameField.getText());
                  dataObj.set(WindProfile.DESC, WindProfileEditor.this.d_descriptionField.getText());
                  dataObj.set(WindProfile.GRAPH_TYPE, (CurveType)WindProfileEditor.this.d_graphTypeCombo.getSelectedItem());
                  // FUNC receives the function saveValue builds from the table's current rows.
                  dataObj.set(WindProfile.FUNC, WindProfileEditor.this.editor.saveValue());
                  Undo.end(md);
               }

            }
         };
         UIHook.run(this.d_panel, "WindProfileEditor.commit", op, 0);
         return dataObj;
      }
   }

   public guiPanel getEditorPanel() {
      return this.d_panel;
   }

   public void addObserver(Observer o) {
      this.d_panel.addObserver(o);
   }

   public void removeObserver(Observer o) {
      this.d_panel.removeObserver(o);
   }

   /**
    * Collects each saved entry's angle as a plain double, in entry order, for the tolerance
    * checks.
    */
   private ArrayList<Double> getDegreeList() {
      PiecewiseFunction1d func = this.editor.saveValue();
      ArrayList<Double> degreeList = new ArrayList(func.entries.length);

      for(int i = 0; i < func.entries.length; ++i) {
         degreeList.add(func.entries[i].x.getValue(Unit.ONE));
      }

      return degreeList;
   }

   /**
    * validateData calls this only after the row-count and endpoint checks pass.
    */
   private boolean checkForPeriodic() {
      PiecewiseFunction1d func = this.editor.saveValue();
      double degZeroValue = func.entries[0].y.getValue(Unit.ONE);
      double deg360Value = func.entries[func.entries.length - 1].y.getValue(Unit.ONE);
      return Math.abs(degZeroValue - deg360Value) < 1.0E-6;
   }
}
