package evdator.mv;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.vecmath.Point3d;

import melvotra.gui.ValueField;
import melvotra.gui.tool.Tool;
import melvotra.scene3d.nativebuffered.RenderComponent;

import evdator.EditJobs;
import evdator.EvdatorApp;
import evdator.TestApp;
import evdator.builders.ToolName;
import evdator.data.EvdatorData;

/** Drives the model view as its user does: view buttons, menus, tools and the mouse on an 800 x 600 view. */
public final class ViewDriver
{
	public static final int VIEW_PERSP = 0, VIEW_TOP = 1, VIEW_FRONT = 2, VIEW_LEFT = 3;

	private ViewDriver()
	{
	}

	public static ModelView mv() throws Exception
	{
		return TestApp.get().getModelView();
	}

	/** A new model (File>New) seen in the perspective view, the view sized as on screen. */
	public static EvdatorData newModel() throws Exception
	{
		EvdatorData md = EditJobs.newModel();
		RenderComponent rc = mv().getRenderComp();
		EditJobs.onEdt(() -> rc.setSize(800, 600));
		view(VIEW_PERSP);
		return md;
	}

	/** Presses a view button: Perspective, Top, Front, Left. */
	public static void view(int button) throws Exception
	{
		ModelView mv = mv();
		EditJobs.onEdt(() -> ((AbstractButton)mv.getViewsToolbar().getComponentAtIndex(button)).doClick());
	}

	/** Chooses the menu item at the path of the main menu bar. */
	public static void menu(String... path) throws Exception
	{
		EditJobs.onEdt(() -> {
			MenuElement cur = EvdatorApp.getApp().getMainFrame().getJMenuBar();
			for (String name : path)
			{
				MenuElement next = null;
				for (MenuElement e : cur.getSubElements())
					for (MenuElement item : e instanceof JPopupMenu p ? p.getSubElements() : new MenuElement[] {e})
						if (item instanceof JMenuItem mi && name.equals(mi.getText()))
							next = mi;
				if (next == null)
					throw new AssertionError(name);
				cur = next;
			}
			((JMenuItem)cur).doClick();
		});
	}

	/** Presses the toolbar button of the view's tool. */
	public static void tool(ToolName name) throws Exception
	{
		ModelView mv = mv();
		for (Tool t : mv.getTools().getTools())
			if (name.get().equals(mv.getTools().getToolAction(t).getName()))
			{
				EditJobs.onEdt(() -> mv.getToolbarButton(t).doClick());
				return;
			}
		throw new AssertionError(name);
	}

	/** @return where the world point shows in the view */
	public static Point screen(double x, double y, double z) throws Exception
	{
		Point3d s = mv().getMainView().worldToScreen(new Point3d(x, y, z));
		return new Point((int)Math.round(s.x), (int)Math.round(s.y));
	}

	public static void mouse(int id, Point p, int button) throws Exception
	{
		RenderComponent rc = mv().getRenderComp();
		int mask = id != MouseEvent.MOUSE_PRESSED && id != MouseEvent.MOUSE_DRAGGED ? 0
			: button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		EditJobs.onEdt(() -> rc.dispatchEvent(new MouseEvent(rc, id, System.currentTimeMillis(), mask, p.x, p.y, 1, false, button)));
	}

	/** Moves the mouse to p and clicks the button there. */
	public static void click(Point p, int button) throws Exception
	{
		mouse(MouseEvent.MOUSE_MOVED, p, MouseEvent.NOBUTTON);
		mouse(MouseEvent.MOUSE_PRESSED, p, button);
		mouse(MouseEvent.MOUSE_RELEASED, p, button);
		mouse(MouseEvent.MOUSE_CLICKED, p, button);
	}

	/** Drags with the left button from a to b. */
	public static void drag(Point a, Point b) throws Exception
	{
		mouse(MouseEvent.MOUSE_MOVED, a, MouseEvent.NOBUTTON);
		mouse(MouseEvent.MOUSE_PRESSED, a, MouseEvent.BUTTON1);
		for (int i = 1; i <= 4; i++)
			mouse(MouseEvent.MOUSE_DRAGGED, new Point(a.x + (b.x - a.x) * i / 4, a.y + (b.y - a.y) * i / 4), MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_RELEASED, b, MouseEvent.BUTTON1);
	}

	/** @return the color the view paints at the pixel */
	public static int pixel(Point p) throws Exception
	{
		RenderComponent rc = mv().getRenderComp();
		BufferedImage img = new BufferedImage(rc.getWidth(), rc.getHeight(), BufferedImage.TYPE_INT_RGB);
		EditJobs.onEdt(() -> {
			Graphics2D g = img.createGraphics();
			rc.paint(g);
			g.dispose();
		});
		return img.getRGB(p.x, p.y) & 0xFFFFFF;
	}

	/** Measures with the Measure tool along the world points (z = 0); @return the result shown */
	public static String measure(double[]... xy) throws Exception
	{
		tool(ToolName.MEASURE);
		for (double[] p : xy)
			click(screen(p[0], p[1], 0), MouseEvent.BUTTON1);
		List<String> shown = EditJobs.answer("Measurement Result", "OK", null);
		click(screen(xy[xy.length - 1][0], xy[xy.length - 1][1], 0), MouseEvent.BUTTON3);
		return shown.get(0);
	}

	/** @return the value fields in the container, in order */
	public static List<ValueField<?>> fields(Container c)
	{
		List<ValueField<?>> found = new ArrayList<>();
		for (Component child : c.getComponents())
			if (child instanceof ValueField<?> f)
				found.add(f);
			else if (child instanceof Container cc)
				found.addAll(fields(cc));
		return found;
	}

	/** Types the text into the field and leaves it, which commits it. */
	public static void type(ValueField<?> field, String text)
	{
		field.setText(text);
		try
		{
			field.commitEdit();
		}
		catch (ParseException e)
		{
			throw new AssertionError(e);
		}
	}

	/** @return the length of a measurement result, in its unit */
	public static double length(String shown)
	{
		return Double.parseDouble(shown.replaceAll(".*= ([-0-9.]+).*", "$1"));
	}
}
