package melvotra.util;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** Points of a plot: x,y pairs (x0, y0, x1, y1, ...) with the units of x and y. */
public class PlotData implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Unit<?> ux;
	public final Unit<?> uy;
	/** True if each y holds up to the next x (a step plot); false if the points are joined by lines. */
	public final boolean step;
	public final double[] xyValues;

	public PlotData(Unit<?> ux, Unit<?> uy, boolean step, double[] xyValues) {
		this.ux = ux;
		this.uy = uy;
		this.step = step;
		this.xyValues = xyValues;
	}
}
