/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JComponent;

import melvotra.io.nativexfer.Native;

/** A Swing component the layers of its root panel are painted on. */
public class RenderComponent extends JComponent implements IRenderSurface
{
	private static final long serialVersionUID = 1L;
	private final RenderPanel d_root = new RenderPanel();
	private volatile SurfaceProps d_props;
	private int d_pauseCount;
	private boolean d_renderHeld;
	private boolean d_initialized;
	private final List<Consumer<? super RenderComponent>> d_initListeners = new CopyOnWriteArrayList<>();
	/** screen triangles of the depth-tested faces of the last paint */
	private volatile List<double[]> d_depthTris = Collections.emptyList();

	public RenderComponent(SurfaceProps props)
	{
		d_props = props;
		setFocusable(true);
		setOpaque(true);
		Native.manager.addFlushListener(changed -> render());
	}

	public RenderPanel getRootPanel()
	{
		return d_root;
	}

	@Override
	public void setSurfaceProps(SurfaceProps props)
	{
		d_props = props;
		repaint();
	}

	/** Runs the listener once the surface has painted for the first time (at once if it has). */
	public void addResourceInitListener(Consumer<? super RenderComponent> listener)
	{
		if (d_initialized)
			listener.accept(this);
		else
			d_initListeners.add(listener);
	}

	@Override
	public synchronized void pauseRender()
	{
		d_pauseCount++;
	}

	@Override
	public void resumeRender()
	{
		resumeRender(true);
	}

	@Override
	public void resumeRender(boolean render)
	{
		boolean now;
		synchronized (this)
		{
			d_pauseCount = Math.max(0, d_pauseCount - 1);
			now = d_pauseCount == 0 && d_renderHeld && render;
			if (d_pauseCount == 0)
				d_renderHeld = false;
		}
		if (now)
			render();
	}

	@Override
	public void render()
	{
		synchronized (this)
		{
			if (d_pauseCount > 0)
			{
				d_renderHeld = true;
				return;
			}
		}
		if (EventQueue.isDispatchThread() && isShowing())
			paintImmediately(0, 0, getWidth(), getHeight());
		else
			repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, getWidth(), getHeight());
		paintLayers(g2, getWidth(), getHeight());
		g2.dispose();
		if (!d_initialized)
		{
			d_initialized = true;
			for (Consumer<? super RenderComponent> l : d_initListeners)
				l.accept(this);
			d_initListeners.clear();
		}
	}

	/** Paints the root panel's layers on g for a surface of the given size. */
	void paintLayers(Graphics2D g, int width, int height)
	{
		boolean smooth = d_props == null || d_props.multisamples > 1;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, smooth ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		RenderContext ctx = new RenderContext(this, width, height);
		d_root.paint(g, ctx);
		d_depthTris = ctx.depthTris;
	}

	/** @return the depth (0 near .. 1 far) of the nearest face painted at the pixel, 1 if none */
	public float getZValue(int x, int y)
	{
		double best = 1;
		for (double[] t : d_depthTris)
		{
			double d = (t[3] - t[0]) * (t[7] - t[1]) - (t[6] - t[0]) * (t[4] - t[1]);
			if (d == 0)
				continue;
			double u = ((x - t[0]) * (t[7] - t[1]) - (t[6] - t[0]) * (y - t[1])) / d;
			double v = ((t[3] - t[0]) * (y - t[1]) - (x - t[0]) * (t[4] - t[1])) / d;
			if (u >= 0 && v >= 0 && u + v <= 1)
				best = Math.min(best, t[2] + u * (t[5] - t[2]) + v * (t[8] - t[2]));
		}
		return (float)best;
	}

	@Override
	public Adapter getAdapter()
	{
		return Adapter.OTHER;
	}

	@Override
	public OpenGLInfo getOpenGLInfo()
	{
		return new OpenGLInfo(System.getProperty("java.vendor"), "Java2D (stand-in for the OpenGL renderer)",
				System.getProperty("java.version"));
	}
}
