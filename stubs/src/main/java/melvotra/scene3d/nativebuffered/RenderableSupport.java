/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import melvotra.scene3d.navtools.CursorTool;

/** Paints renderables: the stand-in's own ones directly, a cursor tool from the data it writes. */
final class RenderableSupport
{
	private RenderableSupport()
	{
	}

	/** Paints a renderable of a scene. */
	static void paint(IRenderable r, Painter painter)
	{
		if (r instanceof Object3D o)
		{
			if (o.isVisible())
				o.paintOn(painter);
		}
		else if (r.resolveNativeClass() == CursorTool.class)
			painter.overlay(g -> paintCursorTool(r, g, painter.ctx));
		r.markNativeClean();
	}

	/** Paints a renderable a scene renderer holds itself: on top, in screen space. */
	static void paintOverlay(IRenderable r, Graphics2D g, RenderContext ctx)
	{
		if (r.resolveNativeClass() == CursorTool.class)
			paintCursorTool(r, g, ctx);
		r.markNativeClean();
	}

	/**
	 * A cursor tool writes: drawable; the screen points of the drag start and of the cursor; whether the cursor
	 * shows a snapped point; the guide, tool and snap colors; whether guides show, whether drag guides show,
	 * whether a drag is on. Guides are lines across the surface through the cursor, the snap a small square,
	 * the drag guide the rectangle from the drag start to the cursor.
	 */
	private static void paintCursorTool(IRenderable tool, Graphics2D g, RenderContext ctx)
	{
		NativeDataRecorder data = new NativeDataRecorder();
		tool.writeNativeData(data);
		if (!data.nextBoolean())
			return;
		double x0 = data.nextDouble(), y0 = data.nextDouble(), x1 = data.nextDouble(), y1 = data.nextDouble();
		boolean snapped = data.nextBoolean();
		Color guides = color(data.nextFloats(4)), toolColor = color(data.nextFloats(4)), snap = color(data.nextFloats(4));
		boolean showGuides = data.nextBoolean(), dragGuides = data.nextBoolean(), dragging = data.nextBoolean();
		Graphics2D tg = (Graphics2D)g.create();
		tg.setStroke(new BasicStroke(1));
		if (showGuides)
		{
			tg.setColor(guides);
			tg.draw(new Line2D.Double(0, y1, ctx.width, y1));
			tg.draw(new Line2D.Double(x1, 0, x1, ctx.height));
		}
		if (dragging && dragGuides)
		{
			tg.setColor(toolColor);
			tg.setStroke(Painter.stroke(1, 0x1F0F0));
			tg.draw(new Rectangle2D.Double(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0)));
		}
		if (snapped)
		{
			tg.setColor(snap);
			tg.setStroke(new BasicStroke(2));
			tg.draw(new Rectangle2D.Double(x1 - 4, y1 - 4, 8, 8));
		}
		tg.dispose();
	}

	private static Color color(float[] rgba)
	{
		return new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
	}
}
