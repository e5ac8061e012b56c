package melvotra.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * Light-weight data series of a {@link Graph}: its points are read through
 * suppliers each time the graph is drawn, so they can depend on the drawn
 * range. A series is drawn only while it is open. Subclasses give the range
 * the series needs.
 */
public abstract class LWSeries {
	/** Marker shapes. */
	public static final int MARKER_NONE = 0;
	public static final int MARKER_CIRCLE = 1;
	public static final int MARKER_SQUARE = 2;

	private final Supplier<IntStream> d_indices;
	private final Supplier<IntToDoubleFunction> d_x;
	private final Supplier<IntToDoubleFunction> d_y;
	private String d_name;
	private final Color d_color;
	private final int d_markerSize;
	private final int d_marker;
	private final int d_lineWidth;
	private boolean d_open;

	/**
	 * @param indices The indices of the points.
	 * @param x,y The coordinates of the point of an index.
	 * @param markerSize Size of the point markers in pixels.
	 * @param marker {@link #MARKER_NONE}, {@link #MARKER_CIRCLE} or {@link #MARKER_SQUARE}.
	 * @param lineWidth Width of the line through the points in pixels (0: no line).
	 */
	protected LWSeries(Supplier<IntStream> indices, Supplier<IntToDoubleFunction> x, Supplier<IntToDoubleFunction> y,
		String name, Color color, int markerSize, int marker, int lineWidth)
	{
		d_indices = indices;
		d_x = x;
		d_y = y;
		d_name = name;
		d_color = color;
		d_markerSize = markerSize;
		d_marker = marker;
		d_lineWidth = lineWidth;
	}

	public abstract double getMinX();

	public abstract double getMaxX();

	public abstract double getMinY();

	public abstract double getMaxY();

	/** Start drawing the series. */
	public void open() {
		d_open = true;
	}

	/** Stop drawing the series. */
	public void close() {
		d_open = false;
	}

	public boolean isOpen() {
		return d_open;
	}

	public String getName() {
		return d_name;
	}

	public void setName(String name) {
		d_name = name;
	}

	Color getColor() {
		return d_color;
	}

	int getMarkerSize() {
		return d_markerSize;
	}

	int getMarker() {
		return d_marker;
	}

	int getLineWidth() {
		return d_lineWidth;
	}

	/** The points as {x, y} pairs, or none when closed. */
	double[][] points() {
		if(!d_open)
			return new double[0][];
		final IntToDoubleFunction x = d_x.get();
		final IntToDoubleFunction y = d_y.get();
		return d_indices.get().mapToObj(i -> new double[] {x.applyAsDouble(i), y.applyAsDouble(i)})
			.toArray(double[][]::new);
	}
}
