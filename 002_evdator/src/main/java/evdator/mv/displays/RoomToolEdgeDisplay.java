/*
 * Labels each edge of the in-progress outline. The texts are the builder's point strings in the
 * app's length unit, and each label sits at the builder's midpoint for that edge at the stored z.
 * Points, unit and z arrive through updatePoints.
 */
package evdator.mv.displays;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.scene3d.nativebuffered.StringRenderer;

import evdator.EvdatorApp;
import evdator.builders.PlanarGeomBuilder;

public class RoomToolEdgeDisplay extends AEdgeLengthDisplay implements IMerlinDisplay {
	private ArrayList<Point2d> d_pointsList = new ArrayList<>();
	private Unit d_unit;
	private PlanarGeomBuilder d_props;
	private double d_zLocation = 0;

	public RoomToolEdgeDisplay(IMerlinDisplay d) {
		super(d);
		update();
	}

	public void setProps(PlanarGeomBuilder props) {
		d_props = props;
	}

	@Override
	public ArrayList<String> getLabelTexts(int size) {
		NumberFormat nf = DecimalFormat.getNumberInstance();
		nf.setMaximumFractionDigits(1);

		ArrayList<String> texts = new ArrayList<>();

		EvdatorApp va = EvdatorApp.getApp();
		if (va != null) {
			Unit u = va.getUnitSystem().getLength();

			// With no points, or with any null point, the method returns size blank strings, one
			// for each requested label.
			if (d_pointsList.isEmpty() || d_pointsList.contains(null)) {
				for (int i = 0; i < size; i++) {
					texts.add("");
				}
				return texts;
			}

			return d_props.getPointsAsStrings(u);
		} else {
			// When getApp returns null the list is empty regardless of size.
			return texts;
		}


	}

	@Override
	public  void updateTextLocation(int i) {
		if (d_pointsList.isEmpty() || d_pointsList.contains(null)) return;

		Point2d mid = d_props.getMidpointLocation(i);

		((StringRenderer) d_texts.get(i)).setLocation(new Point3d(mid.x, mid.y, d_zLocation), null);
	}

	public void updatePoints(ArrayList<Point2d> a, Unit u, double loc) {
		d_unit = u;
		// The list is kept by reference, not copied.
		d_pointsList = a;
		d_zLocation = loc;
	}
	
}
