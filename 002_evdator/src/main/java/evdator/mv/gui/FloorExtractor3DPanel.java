/*
 * Builds the editor for a floor extractor in three stacked sections: a pick-point location, the
 * slope, head-height and gap-tolerance settings, and an Extract button. When a location is
 * entered, the application's geometry locator is searched for imported geometry at that point. The
 * point and the first match, or null, are then handed to the extractor. The Extract button is
 * enabled only when the extractor reports it can extract, and a click runs the extraction.
 */
package evdator.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.builders.FloorExtractor3D;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.geom.PointGeomFinder;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;
import evdator.unitsystem.UnitSystem;

public class FloorExtractor3DPanel extends APropEditPanel<FloorExtractor3D> {
  private static final long serialVersionUID = 6149943644843713312L;
  /**
   * The anonymous LocationPanel, with row spacing 6, maps the shared X/Y/Z fields onto the
   * extractor's pick point.
   */
  private final LocationPanel<FloorExtractor3D> d_locPanel =
      new LocationPanel<FloorExtractor3D>(6, FloorExtractor3D.PICK_POINT_CHANGED) {
        private static final long serialVersionUID = -1339860838336975815L;

        @Override
        protected void updateFromProps(FloorExtractor3D props) {
          setValue(props.getPickPoint());
        }

        @Override
        protected void updateToProps(FloorExtractor3D props) {
          UnitPoint3D loc = getValue();
          EvdatorData md = EvdatorApp.getApp().getData();
          // The finder works on the point converted to Geometry.LENGTH_UNIT and looks only for
          // ImportedGeom. Its predicate skips geometry marked as ignored in model generation.
          PointGeomFinder<ImportedGeom> finder =
              new PointGeomFinder<>(
                  loc.getPoint3dValue(Geometry.LENGTH_UNIT),
                  1e-06,
                  ImportedGeom.class,
                  o -> !o.isIgnoredInModelGeneration());

          md.geomLocation.getLocator().find(finder.test, finder.result, 0);
          // Only the first key of the results map is used, so with several hits the pick depends
          // on the map's iteration order. With no hits the point is stored with null geometry.
          ImportedGeom pickGeom = (!finder.getResults().isEmpty()) ? (ImportedGeom) finder.getResults().keySet().iterator().next() : null;
          props.setPickPoint(loc, pickGeom);
        }
      };

  private final PropPanel d_propPanel = new PropPanel();
  private final ExtractPanel d_extractPnl = new ExtractPanel();

  public FloorExtractor3DPanel() {
    super();
    addSection(d_locPanel);
    addSeparator();
    addSection(d_propPanel);
    addSeparator();
    addSection(d_extractPnl);
  }

  private static class PropPanel extends APropEditPanel<FloorExtractor3D> {
    private static final long serialVersionUID = 318855505691654682L;
    /**
     * Max slope is entered in degrees, bounded between 0 and 90.
     */
    private final guiUnitDoubleField d_maxSlopeFld =
        initValueField(
            new MerlinUDF(
                NonSI.DEGREE_ANGLE,
                DoubleVR.between(0.0, 90.0, true, false)),
            true);

    /**
     * Head height is in metres and gap tolerance in UnitSystem.SHORT_LENGTH. Both are bounded
     * below by zero.
     */
    private final guiUnitDoubleField d_maxHeadHeight =
        initValueField(
            new MerlinUDF(
                SI.METER,
                DoubleVR.above(0, true)),
            true);

    private final guiUnitDoubleField d_gapTolerance =
        initValueField(
            new MerlinUDF(
                UnitSystem.SHORT_LENGTH,
                DoubleVR.above(0, true)),
            true);

    public PropPanel() {
      super(
          FloorExtractor3D.GAP_TOLERANCE,
          FloorExtractor3D.HEAD_HEIGHT_CHANGED,
          FloorExtractor3D.SLOPE_CHANGED);

      guiLabel slopeLbl = new guiLabel(Intl.intl("Max Slope: "));
      slopeLbl.setToolTipText(Intl.intl("Maximum traversable slope of 3D geometry."));

      guiLabel heightLbl = new guiLabel(Intl.intl("Max Head Height:"));
      heightLbl.setToolTipText(Intl.intl("Height at which to cut obstructions from the floor."));

      guiLabel gapLbl = new guiLabel(Intl.intl("Gap Tolerance:"));
      gapLbl.setToolTipText(
          Intl.intl(
              "Minimum width of allowable gaps between walls (gaps smaller"
                  + " than this size are closed)."));

      GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(slopeLbl, d_maxSlopeFld);
      gb.addRow(heightLbl, d_maxHeadHeight);
      gb.addRow(gapLbl, d_gapTolerance);
    }

    @Override
    protected void updateToProps(FloorExtractor3D props) {
      // All three settings are written between pause() and resume(), and each field value is cast
      // to UnitDouble.
      props.pause();
      props.setMaxHeadHeight((UnitDouble) d_maxHeadHeight.getValue());
      props.setMaxSlope((UnitDouble) d_maxSlopeFld.getValue());
      props.setGapTolerance((UnitDouble) d_gapTolerance.getValue());
      props.resume();
    }

    @Override
    protected void updateFromProps(FloorExtractor3D props) {
      // The fields are refreshed in the same order as the layout rows: slope, head height, gap
      // tolerance.
      d_maxSlopeFld.setValue(props.getMaxSlope());
      d_maxHeadHeight.setValue(props.getMaxHeadHeight());
      d_gapTolerance.setValue(props.getGapTolerance());
    }
  }

  private static class ExtractPanel extends APropEditPanel<FloorExtractor3D> {
    private static final long serialVersionUID = 8615370238776193857L;
    private final JButton d_extractBtn = initButton(new JButton(Intl.intl("Extract")));

    public ExtractPanel() {
      // PICK_POINT_CHANGED is its only change key.
      super(FloorExtractor3D.PICK_POINT_CHANGED);

      d_extractBtn.addActionListener(
          new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              // extractFloor gets the button itself as its component argument.
              props().extractFloor(d_extractBtn);
            }
          });
      add(d_extractBtn);
    }

    @Override
    protected void updateFromProps(FloorExtractor3D props) {
      // The button's enabled state follows canExtractFloor each time updateFromProps runs.
      d_extractBtn.setEnabled(props.canExtractFloor());
    }
  }
}
