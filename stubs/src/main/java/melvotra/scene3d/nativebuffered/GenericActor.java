/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.INativeStream;

/**
 * Lines and points given directly, with common colors, line width, stipple and point size. Data added since
 * {@link #resetData()} shows after {@link #finalizeData()}.
 */
public class GenericActor extends ARenderable
{
	private record Line(Point3d a, Point3d b, Color color)
	{
	}

	private List<Line> d_newLines = new ArrayList<>();
	private List<Point3d> d_newPoints = new ArrayList<>();
	private volatile List<Line> d_lines = List.of();
	private volatile List<Point3d> d_points = List.of();
	private volatile Color d_edgeColor = Color.WHITE, d_faceColor = Color.WHITE, d_vertexColor = Color.WHITE;
	private volatile float d_lineWidth = 1, d_pointSize = 1;
	private volatile int d_stipple = 0x1FFFF;

	/** Sets the edge, face and vertex colors. */
	public void setColor(Color c)
	{
		d_edgeColor = d_faceColor = d_vertexColor = c;
		markNativeDirty();
	}

	public void setEdgeColor(Color c)
	{
		d_edgeColor = c;
		markNativeDirty();
	}

	public void setFaceColor(Color c)
	{
		d_faceColor = c;
		markNativeDirty();
	}

	public void setVertexColor(Color c)
	{
		d_vertexColor = c;
		markNativeDirty();
	}

	public void setLineWidth(double width)
	{
		d_lineWidth = (float)width;
		markNativeDirty();
	}

	/** Draws lines dashed: each bit of pattern (least significant first) factor pixels long. */
	public void setLineStipplePattern(int factor, short pattern)
	{
		d_stipple = (factor << 16) | (pattern & 0xFFFF);
		markNativeDirty();
	}

	public void setPointSize(double size)
	{
		d_pointSize = (float)size;
		markNativeDirty();
	}

	/** Starts new data: the shown data stays until {@link #finalizeData()}. */
	public synchronized void resetData()
	{
		d_newLines = new ArrayList<>();
		d_newPoints = new ArrayList<>();
	}

	public synchronized void addLine(Point3d p1, Point3d p2)
	{
		addLine(p1, p2, null);
	}

	/** @param color the line's color, null for the edge color */
	public synchronized void addLine(Point3d p1, Point3d p2, Color color)
	{
		d_newLines.add(new Line(new Point3d(p1), new Point3d(p2), color));
	}

	public synchronized void addPoint(Point3d p)
	{
		d_newPoints.add(new Point3d(p));
	}

	/** Shows the data added since the last reset. */
	public synchronized void finalizeData()
	{
		d_lines = List.copyOf(d_newLines);
		d_points = List.copyOf(d_newPoints);
		markNativeDirty();
	}

	/** @return true if no data shows */
	public boolean isEmpty()
	{
		return d_lines.isEmpty() && d_points.isEmpty();
	}

	@Override
	void paint(Painter painter)
	{
		for (Line l : d_lines)
			painter.line(l.a, l.b, l.color != null ? l.color : d_edgeColor, d_lineWidth, d_stipple);
		for (Point3d p : d_points)
			painter.point(p, d_vertexColor, d_pointSize);
	}

	@Override
	void addBounds(AABox box)
	{
		for (Line l : d_lines)
		{
			box.add(l.a);
			box.add(l.b);
		}
		for (Point3d p : d_points)
			box.add(p);
	}

	// ===== native support

	@Override
	public void writeNativeData(INativeStream writer)
	{
		writer.writeBoolean(isVisible());
		writer.writeFloats(d_edgeColor.getComponents(new float[4]));
		writer.writeFloats(d_faceColor.getComponents(new float[4]));
		writer.writeFloats(d_vertexColor.getComponents(new float[4]));
		writer.writeFloats(d_lineWidth, d_pointSize);
		for (Line l : d_lines)
			writer.writeDoubles(l.a.x, l.a.y, l.a.z, l.b.x, l.b.y, l.b.z);
		for (Point3d p : d_points)
			writer.writeDoubles(p.x, p.y, p.z);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class resolveNativeClass()
	{
		return GenericActor.class;
	}
}
