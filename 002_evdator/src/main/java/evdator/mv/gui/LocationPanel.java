/*
 * Edits a 3D point as three length fields in labelled rows and converts between those fields and a
 * UnitPoint3D. Constructors default the row spacing to 6 and the labels to localized X, Y and Z,
 * and they pass the change list to the superclass. Subclasses supply updateFromProps/updateToProps
 * and use getValue/setValue to move the point.
 */
package evdator.mv.gui;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

import evdator.Intl;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinProps;

public class LocationPanel<T extends MerlinProps> extends APropEditPanel<T> {
  private static final long serialVersionUID = 8578646035380369441L;
  private final guiUnitDoubleField d_x = initValueField(new MerlinUDF(UnitSystem.LENGTH));
  private final guiUnitDoubleField d_y = initValueField(new MerlinUDF(UnitSystem.LENGTH));
  private final guiUnitDoubleField d_z = initValueField(new MerlinUDF(UnitSystem.LENGTH));

  /**
   * Chains to the (int, Object...) constructor with an empty change list.
   */
  public LocationPanel() {
    this(6);
  }

  public LocationPanel(String xLbl, String yLbl, String zLbl, Object... interestingChanges) {
    this(6, xLbl, yLbl, zLbl, interestingChanges);
  }

  public LocationPanel(int rowSpacing, Object... interestingChanges) {
    this(rowSpacing, Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), interestingChanges);
  }

  public LocationPanel(
      int rowSpacing, String xLbl, String yLbl, String zLbl, Object... interestingChanges) {
    super(interestingChanges);

    // Each label gets a colon appended, so "X" shows as "X:".
    GridBagHelper gb = new GridBagHelper(this, false);
    gb.rowSpace = rowSpacing;
    gb.addRow(xLbl + ":", d_x);
    gb.addRow(yLbl + ":", d_y);
    gb.addRow(zLbl + ":", d_z);
  }

  public guiUnitDoubleField getXFld() {
    return d_x;
  }

  public guiUnitDoubleField getYFld() {
    return d_y;
  }

  public guiUnitDoubleField getZFld() {
    return d_z;
  }

  /**
   * Result may be null if the location is invalid.
   *
   * @return the location, stored in the unit/type of the length field. No guarantee as to units
   *     will be made.
   */
  public UnitPoint3D getValue() {
    // validateData runs with both flags false. If any field fails, the whole point is null rather
    // than just the bad coordinate.
    if (!validateData(false, false)) {
      return null;
    }
    // Each component keeps whatever unit its field holds, so the three units may differ.
    UnitDouble x = (UnitDouble) d_x.getValue();
    UnitDouble y = (UnitDouble) d_y.getValue();
    UnitDouble z = (UnitDouble) d_z.getValue();
    return new UnitPoint3D(x, y, z);
  }

  public void setValue(UnitPoint3D val) {
    // A null point is shown as the origin, 0, 0, 0 in metres.
    if (val == null) {
      val = new UnitPoint3D(0.0, 0.0, 0.0, SI.METER);
    }
    d_x.setValue(val.xu());
    d_y.setValue(val.yu());
    d_z.setValue(val.zu());
  }
}
