package evdator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Point3d;

import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;

import evdator.actions.New;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.builders.NewCompUtil;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.ICompElement;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.SchematicRoom;

/** What the edit, selection and organisation job tests share: a new model, running a user action, answering its dialogs. */
public final class EditJobs
{
	private EditJobs()
	{
	}

	/** The application's model, emptied through File>New's own code. */
	public static EvdatorData newModel() throws Exception
	{
		EvdatorApp app = TestApp.get();
		// New touches Swing, so it runs on the event thread.
		onEdt(() -> New.newModel(app, app.getData()));
		return app.getData();
	}

	public static void onEdt(Runnable r) throws Exception
	{
		// Blocks until r finishes. It cannot be called from the event thread itself, where
		// invokeAndWait throws.
		SwingUtilities.invokeAndWait(r);
	}

	/** Runs the action as choosing it in the main window does, and waits for it. */
	public static void run(UIHook hook) throws Exception
	{
		onEdt(() -> hook.actionPerformed(new ActionEvent(EvdatorApp.getApp().getMainFrame(), ActionEvent.ACTION_PERFORMED, null)));
	}

	/** Runs the action the key is bound to in the component for the focused window, as the keyboard does. */
	public static void hotkey(JComponent c, String key) throws Exception
	{
		onEdt(() -> {
			// The key uses KeyStroke.getKeyStroke's text form. A key with no binding fails on the
			// lookup below.
			Object action = c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(key));
			c.getActionMap().get(action).actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, null));
		});
	}

	/** Adds the objects to the root of the feature data named guid. */
	@SuppressWarnings("unchecked")
	public static void add(EvdatorData md, String guid, ICompElement... objs) throws Exception
	{
		onEdt(() -> ((Composite<ICompElement>)md.getComponentData(guid)).addAll(List.of(objs)));
	}

	/** Selects the objects as one undoable step, as a pick in the tree or the view does. */
	public static void select(EvdatorData md, Object... objs) throws Exception
	{
		onEdt(() -> {
			// The lock is held across the undo group, so the entry and the selection change make
			// one step.
			try(EvdatorData.WriteLock lock = md.lockWrite())
			{
				Undo.begin("Select");
				Undo.insertUndoEntry_restoreSelection(md);
				md.selection.set(List.of(objs));
				Undo.end(md);
			}
		});
	}

	/** A rectangular room on the active level, added as one undoable step as the room tools add it. */
	public static SchematicRoom room(EvdatorData md, String name, double x0, double y0, double x1, double y1) throws Exception
	{
		Model model = new Model();
		// A face in the plane z = 0 with its normal facing up.
		model.addPolygonFace(0, new Plane3d(0, 0, 1, 0), new Point3d(x0, y0, 0), new Point3d(x1, y0, 0),
			new Point3d(x1, y1, 0), new Point3d(x0, y1, 0));
		for(Edge e : model.getEdges())
			e.groups = new int[] {ISchematicComp.MODELID_BOUNDARY};
		SchematicRoom room = new SchematicRoom(name, model, 0);
		onEdt(() -> {
			try(EvdatorData.WriteLock lock = md.lockWrite())
			{
				Undo.begin("New Room");
				NewCompUtil.addSchematicComp(md, room);
				Undo.end(md);
			}
		});
		return room;
	}

	/** Answers the next modal dialog titled title: the check sees it, then its button labelled button (if any) is pressed; returns its labels. */
	public static List<String> answer(String title, String button, Consumer<JDialog> check)
	{
		List<String> texts = new ArrayList<>();
		// Must start before the action that shows the dialog. The Swing timer polls on the event
		// thread every 100 ms, so it still runs while a modal dialog blocks. If no such dialog
		// appears, it never stops.
		Timer timer = new Timer(100, null);
		timer.addActionListener(e -> {
			for(Window w : Window.getWindows())
				if(w instanceof JDialog dlg && dlg.isShowing() && dlg.isModal() && title.equals(dlg.getTitle()))
				{
					timer.stop();
					// Labels are read before check and button run. The returned list fills only
					// once the dialog is found.
					all(dlg, JLabel.class).stream().map(JLabel::getText).filter(t -> t != null).forEach(texts::add);
					if(check != null)
						check.accept(dlg);
					if(button != null)
						press(dlg, button);
					return;
				}
		});
		timer.start();
		return texts;
	}

	/** The objects the showing list dialog of the type lists; the dialog is closed. */
	public static List<Object> listed(Class<? extends JDialog> type) throws Exception
	{
		List<Object> items = new ArrayList<>();
		onEdt(() -> {
			for(Window w : Window.getWindows())
				if(type.isInstance(w) && w.isShowing())
				{
					JList<?> list = find((JDialog)w, JList.class);
					for(int i = 0; i < list.getModel().getSize(); i++)
						items.add(list.getModel().getElementAt(i));
					w.dispose();
				}
		});
		return items;
	}

	public static void press(Container c, String text)
	{
		// Throws if no button in c has that text.
		all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick();
	}

	public static <T> T find(Container c, Class<T> type)
	{
		List<T> found = all(c, type);
		// The first match in depth-first order, or null if there is none.
		return found.isEmpty() ? null : found.get(0);
	}

	/** The components of the type in the container, at any depth. */
	public static <T> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for(Component child : c.getComponents())
		{
			if(type.isInstance(child))
				found.add(type.cast(child));
			if(child instanceof Container cc)
				found.addAll(all(cc, type));
		}
		return found;
	}
}
