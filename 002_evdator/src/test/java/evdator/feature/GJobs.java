package evdator.feature;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;

import melvotra.gui.ValueField;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiTextField;
import melvotra.gui.tool.Tool;
import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.IoJobs;
import evdator.TestApp;
import evdator.actions.New;
import evdator.builders.RectBuilder;
import evdator.data.EvdatorData;
import evdator.data.ScenarioData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.io.contamx.PrjWriter;
import evdator.mv.ModelView;
import evdator.mv.tools.NewRectTool;
import evdator.util.MerlinProps;

/**
 * What the species, source/sink, weather and simulation job tests share: a new model, choosing a menu item,
 * answering the dialogs it opens (from the test thread, while the event thread runs them), the exported PRJ.
 */
public final class GJobs
{
	private GJobs()
	{
	}

	/** The application's model, emptied through File>New's own code. */
	public static EvdatorData newModel() throws Exception
	{
		EvdatorApp app = TestApp.get();
		// File>New's code runs on the event thread. The data is read only after it has finished.
		edt(() -> New.newModel(app, app.getData()));
		return app.getData();
	}

	/** The builder of the model view's tool of this type (what the tool's clicks drive). */
	public static <B extends MerlinProps> B builder(Class<?> toolType, Class<B> type) throws Exception
	{
		ModelView mv = TestApp.get().getModelView();
		// The first tool of the type wins. If there is none, an AssertionError names the type.
		for(Tool t : mv.getTools().getTools())
			if(toolType.isInstance(t))
				return mv.findToolProps(t, type).orElseThrow();
		throw new AssertionError(toolType.getName());
	}

	/** A room drawn with the rectangle tool (its two corners as the tool's clicks set them). */
	public static SchematicRoom room(EvdatorData md, double x1, double y1, double x2, double y2) throws Exception
	{
		RectBuilder rect = builder(NewRectTool.class, RectBuilder.class);
		edt(() -> {
			rect.setP1(new Point2d(x1, y1), true);
			rect.setP2(new Point2d(x2, y2), true);
			rect.complete(null);
		});
		// This takes the first room in the floors, so it is the drawn room only when the model had
		// no other room. An empty result throws NoSuchElementException.
		return md.floors.flatten(SchematicRoom.class).iterator().next();
	}

	/** Runs r on the event thread and waits for it. */
	public static <T> T edt(Callable<T> r) throws Exception
	{
		// invokeAndWait only takes a Runnable. The FutureTask carries r's value, or its exception,
		// back to the test thread.
		FutureTask<T> task = new FutureTask<>(r);
		SwingUtilities.invokeAndWait(task);
		try
		{
			return task.get();
		}
		catch(ExecutionException e)
		{
			// An Exception thrown by r is rethrown as it is. An Error is wrapped in a
			// RuntimeException.
			throw e.getCause() instanceof Exception x ? x : new RuntimeException(e.getCause());
		}
	}

	public static void edt(Runnable r) throws Exception
	{
		// An exception thrown by r reaches the caller wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(r);
	}

	/** Chooses the main window's menu item with this text, as the user does (returns while its dialogs show). */
	public static void menu(String text) throws Exception
	{
		// The menu is searched on the event thread. If no item matches, item::doClick throws
		// NullPointerException here on the test thread.
		JMenuItem item = edt(() -> find(EvdatorApp.getApp().getMainFrame().getJMenuBar(), text));
		// invokeLater, not invokeAndWait: a modal dialog opened by the click would block
		// invokeAndWait until it closed, and the test must stay free to answer it.
		SwingUtilities.invokeLater(item::doClick);
	}

	private static JMenuItem find(MenuElement menu, String text)
	{
		for(MenuElement e : menu.getSubElements())
		{
			// Depth-first in menu order. A non-matching element (for example a JMenu) is searched
			// into, and the first match anywhere is returned.
			JMenuItem found = e instanceof JMenuItem item && text.equals(item.getText()) ? item : find(e, text);
			if(found != null)
				return found;
		}
		return null;
	}

	/** Polls the condition on the event thread (up to 20 s) until it gives neither null nor false. */
	public static <T> T until(Callable<T> c) throws Exception
	{
		// 400 polls 50 ms apart give the 20 s limit. Each poll runs c on the event thread.
		for(int i = 0; i < 400; i++, Thread.sleep(50))
		{
			T v = edt(c);
			// Any non-null value other than Boolean.FALSE ends the wait, so a condition may return
			// either the object it found or true.
			if(v != null && !Boolean.FALSE.equals(v))
				return v;
		}
		throw new AssertionError("timed out");
	}

	/** Waits for a showing window of this type that passes the test. */
	public static <W extends Window> W waitFor(Class<W> type, Predicate<W> test) throws Exception
	{
		// Window.getWindows also lists hidden windows, so only showing ones count.
		return until(() -> Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast)
			.filter(test).findFirst().orElse(null));
	}

	public static <W extends Window> W waitFor(Class<W> type) throws Exception
	{
		return waitFor(type, w -> true);
	}

	/** Waits for the dialog with this title. */
	public static JDialog dialog(String title) throws Exception
	{
		return waitFor(JDialog.class, d -> title.equals(d.getTitle()));
	}

	/** Answers the next file chooser titled title with the file (null: cancels it), and waits till it is answered. */
	public static void chooseFile(String title, File f) throws Exception
	{
		IoJobs.choose(title, f).join();
	}

	/** Presses the button labelled text, as the user does (returns while dialogs it opens show). */
	public static void click(Container c, String text) throws Exception
	{
		// The button is looked up on the event thread, and the first in layout order wins. If none
		// matches, an AssertionError names the text.
		AbstractButton b = edt(() -> all(c, AbstractButton.class).stream().filter(x -> text.equals(x.getText())).findFirst()
			.orElseThrow(() -> new AssertionError("no button " + text)));
		// invokeLater for the same reason as menu(): a modal dialog opened by the press must not
		// block the test.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Presses the manager dialog's New... button and names the new item in the dialog with this title. */
	public static void newItem(JDialog manager, String title, String name) throws Exception
	{
		click(manager, "New...");
		JDialog d = dialog(title);
		// The new-item dialog's first text field is taken as its name field.
		edt(() -> all(d, guiTextField.class).get(0).setText(name));
		close(d, "OK");
	}

	/** Presses the button and waits for the dialog to close. */
	public static void close(JDialog d, String button) throws Exception
	{
		click(d, button);
		// If the dialog stays open, for example after an input is refused, this ends in "timed
		// out" after 20 s.
		until(() -> !d.isShowing());
	}

	/** The components of this type in the container, in layout order. */
	public static <C> List<C> all(Container c, Class<C> type)
	{
		List<C> res = new ArrayList<>();
		for(Component child : c.getComponents())
		{
			if(type.isInstance(child))
				res.add(type.cast(child));
			// Matched containers are still searched, so nested matches follow their parent,
			// depth-first.
			if(child instanceof Container cc)
				res.addAll(all(cc, type));
		}
		return res;
	}

	/** Types the text into the value field and commits it, as Enter does. */
	public static void type(ValueField<?> f, String text) throws Exception
	{
		edt(() -> {
			f.setText(text);
			f.commitEdit();
			return null;
		});
	}

	/** Picks the item from the combo box's list, as the user does (a pick marks the box modified). */
	public static <T> void choose(guiComboBox<T> box, T item) throws Exception
	{
		edt(() -> {
			box.setSelectedItem(item);
			box.setModified(true);
		});
	}

	/** The PRJ text of the model's first scenario, as File>Export>CONTAM PRJ File writes it. */
	public static String prj(EvdatorData md) throws Exception
	{
		EvdatorApp app = EvdatorApp.getApp();
		return edt(() -> {
			// Only scenario 0 is written.
			Map<TypedProp, Object> scenario = new ScenarioData(md, app.getComponents(IScenarioParameterSrc.class)).getScenario(0);
			StringWriter out = new StringWriter();
			PrjWriter.writePrjFile(new PrintWriter(out), ScenarioData.getScenarioPrjData(app.getComponents(IPrjDataWriter.class), app, md, scenario));
			return out.toString();
		});
	}

	/** The lines of the PRJ section from the line ending with the comment (e.g. "! species:") up to the next "-999". */
	public static List<String> section(String prj, String comment)
	{
		// The section starts at the beginning of the comment's line, so that line is included. If
		// the comment is not found, indexOf gives -1 and lastIndexOf('\n', -1) gives -1, so the
		// section starts at the first character. If there is no "-999" after start, substring
		// throws.
		int start = prj.lastIndexOf('\n', prj.indexOf(comment)) + 1;
		return lines(prj.substring(start, prj.indexOf("-999", start)));
	}

	/** The non-blank lines of the PRJ text, trimmed, spaces collapsed. */
	private static List<String> lines(String prj)
	{
		// \R matches any line break, CRLF included. Collapsing the spaces lets callers split on a
		// single space.
		return Arrays.stream(prj.split("\\R")).map(l -> l.trim().replaceAll("\\s+", " ")).filter(l -> !l.isEmpty()).toList();
	}

	/** The PRJ's row of the zone with this name, split into its columns (Z# f s# c# k# l# relHt Vol T0 ...). */
	public static String[] zone(String prj, String name)
	{
		// Column 10 is the zone's name. Lines of 10 or fewer columns, such as the comment line,
		// are skipped.
		return section(prj, "! zones:").stream().map(l -> l.split(" ")).filter(r -> r.length > 10 && r[10].equals(name))
			.findFirst().orElseThrow();
	}

	/** The columns of the PRJ line under the header line that starts with the text (e.g. "! sim_af"). */
	public static String[] under(String prj, String header)
	{
		List<String> lines = lines(prj);
		// The loop stops before the last line, since the answer is always the line after the
		// header. Headers are matched against trimmed, collapsed text.
		for(int i = 0; i < lines.size() - 1; i++)
			if(lines.get(i).startsWith(header))
				return lines.get(i + 1).split(" ");
		throw new AssertionError("no " + header);
	}
}
