package evdator;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.gui.tool.Tool;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapInfo;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;

import evdator.actions.New;
import evdator.builders.PolyBuilder;
import evdator.builders.RectBuilder;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.ModelView;
import evdator.mv.tools.NewPolyTool;
import evdator.mv.tools.NewRectTool;
import evdator.util.MerlinProps;

/** The model view's tools driven as the user drives them: rooms drawn through the builders, clicks, message boxes. */
public final class TestTools
{
	private TestTools()
	{
	}

	/** The test application's model, made new by the New job. */
	public static EvdatorData newModel() throws Exception
	{
		EvdatorApp app = TestApp.get();
		// New runs on the event thread, and the data is read after the job has run.
		SwingUtilities.invokeAndWait(() -> New.newModel(app, app.getData()));
		return app.getData();
	}

	/** The builder of the model view's tool of the given type. */
	public static <B extends MerlinProps> B builder(Class<?> toolType, Class<B> type) throws Exception
	{
		ModelView mv = TestApp.get().getModelView();
		for (Tool t : mv.getTools().getTools())
			if (toolType.isInstance(t))
				return mv.findToolProps(t, type).orElseThrow();
		throw new AssertionError(toolType.getName());
	}

	/** The model view's tool of the given type, made the current tool as its toolbar button does. */
	public static <T extends Tool> T useTool(Class<T> type) throws Exception
	{
		ModelView mv = TestApp.get().getModelView();
		for (Tool t : mv.getTools().getTools())
			if (type.isInstance(t))
			{
				SwingUtilities.invokeAndWait(() -> mv.getTools().setCurrentTool(t));
				return type.cast(t);
			}
		throw new AssertionError(type.getName());
	}

	/**
	 * A left click of the tool (on the event thread) where picking put the cursor: at p, on the object (or on
	 * nothing). The tool's snapped point is set as the picker sets it, then the tool gets the press and release.
	 */
	public static void click(CursorTool tool, Object on, Point3d p)
	{
		// A face hit on the object counts as picking it; with null the hit list is empty.
		SnapInfo snap = new SnapInfo(0, new Point2d(), p, on == null ? List.of() : List.of(new IsectInfo(GeomType.FACE, on, p)));
		try
		{
			// CursorTool's private snapped points are set by reflection so the press and the
			// release see the same point. A renamed field fails here as an AssertionError.
			for (String name : new String[] {"d_p0", "d_p1"})
			{
				Field f = CursorTool.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(tool, snap);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		// A throwaway panel is the event source. The press carries BUTTON1_DOWN_MASK and the
		// release none, as in a real click.
		JPanel c = new JPanel();
		tool.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 0, 0, 1, false, MouseEvent.BUTTON1));
		tool.mouseReleased(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1));
	}

	/** Draws a room with the rectangle tool: the corners clicked as the tool sets them. */
	public static void rect(double x1, double y1, double x2, double y2) throws Exception
	{
		RectBuilder rect = builder(NewRectTool.class, RectBuilder.class);
		SwingUtilities.invokeAndWait(() -> {
			rect.setP1(new Point2d(x1, y1), true);
			rect.setP2(new Point2d(x2, y2), true);
			rect.complete(null);
		});
	}

	/** Draws a room with the polygon tool: each point clicked, then closed (xy pairs). */
	public static void poly(double... xy) throws Exception
	{
		PolyBuilder poly = builder(NewPolyTool.class, PolyBuilder.class);
		SwingUtilities.invokeAndWait(() -> {
			// xy must have an even length, since an odd one throws on the last x.
			for (int i = 0; i < xy.length; i += 2)
				poly.addPoint(new Point2d(xy[i], xy[i + 1]));
			poly.closePoly(null);
		});
	}

	/**
	 * Closes the next message box the program shows within 5 s (modal, so from a timer); call before the code that
	 * shows it. {@link #message} gives its message.
	 */
	public static AtomicReference<Object> closeNextMessage()
	{
		AtomicReference<Object> message = new AtomicReference<>();
		long end = System.currentTimeMillis() + 5000;
		// A Swing Timer fires on the event thread, so it still runs while the modal box blocks the
		// code that showed it.
		Timer timer = new Timer(100, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponentCount() > 0
					&& d.getContentPane().getComponent(0) instanceof JOptionPane pane)
				{
					message.set(pane.getMessage());
					d.dispose();
				}
			// The timer stops after the first message or after 5 s.
			if (message.get() != null || System.currentTimeMillis() > end)
				timer.stop();
		});
		timer.start();
		return message;
	}

	/** The message of the box {@link #closeNextMessage} closed, waiting for it up to 5 s. */
	public static Object message(AtomicReference<Object> message) throws InterruptedException
	{
		// 100 waits of 50 ms make the 5 s.
		for (int i = 0; i < 100 && message.get() == null; i++)
			Thread.sleep(50);
		return message.get();
	}

	/** The rooms of the model, by name. */
	public static List<SchematicRoom> rooms(EvdatorData md)
	{
		List<SchematicRoom> rooms = new ArrayList<>(md.floors.flatten(SchematicRoom.class));
		// Sorting by name keeps indexes stable across runs.
		rooms.sort((a, b) -> a.getName().compareTo(b.getName()));
		return rooms;
	}

	/** The room areas (m²), sorted, rounded to 1e-4. */
	public static List<Double> areas(EvdatorData md)
	{
		List<Double> areas = new ArrayList<>();
		for (SchematicRoom r : md.floors.flatten(SchematicRoom.class))
			areas.add(Math.round(r.getRoomArea() * 1e4) / 1e4);
		areas.sort(null);
		return areas;
	}
}
