package evdator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;

import melvotra.gui.tool.Tool;

import evdator.builders.RectBuilder;
import evdator.mv.ModelView;
import evdator.mv.tools.NewRectTool;
import evdator.util.MerlinProps;

/**
 * What the import and export job tests share: answering the file chooser a job shows (Swing's or GTK's),
 * finding a dialog's fields, and rooms drawn through the rectangle tool's builder.
 */
public final class IoJobs
{
	private IoJobs()
	{
	}

	/** The GTK choosers answered (a closed one's window may show a moment longer). */
	private static final Set<String> s_answered = ConcurrentHashMap.newKeySet();

	/**
	 * Answers the next file chooser titled title ("Open", "Save") with the file (null: cancels it), from a thread it returns.
	 * Where JavaFX cannot start (no GTK 3) the chooser is Swing's; else it is JavaFX's, GTK's own dialog, which xdotool answers
	 * as the user types. When none is answered in 30 s, the calling thread is interrupted: the test fails.
	 */
	public static Thread choose(String title, File f)
	{
		Thread caller = Thread.currentThread();
		Thread t = new Thread(() -> {
			try
			{
				// 150 tries 200 ms apart give the 30 s of the doc comment.
				for (int i = 0; i < 150; i++, Thread.sleep(200))
				{
					// GTK's windows first: a Swing dialog is showing before its window is, so one found here is found below too
					List<String> gtk = javaFX() ? xdotool("search", "--onlyvisible", "--name", "^" + title + "$") : new ArrayList<>();
					// A GTK chooser already answered may stay listed while it closes. Dropping its
					// id keeps this or a later call from answering it twice.
					gtk.removeAll(s_answered);
					// This is an array so the event-thread lambda can set it.
					boolean[] swing = {false};
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows())
							if (!swing[0] && w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())
								&& EditJobs.find(d, JFileChooser.class) instanceof JFileChooser fc)
							{
								swing[0] = true;
								if (f == null)
									fc.cancelSelection();
								else
								{
									// The file is selected before approving, since approving takes
									// the selection.
									fc.setSelectedFiles(new File[] {f});
									fc.approveSelection();
								}
							}
					});
					if (swing[0])
						return;
					if (!gtk.isEmpty())
					{
						String id = gtk.get(0);
						s_answered.add(id);
						// The answer is retried while the window stays visible, 2 s apart. After
						// three tries the exception is caught below and the caller is interrupted.
						for (int k = 0; xdotool("search", "--onlyvisible", "--name", "^" + title + "$").contains(id); k++, Thread.sleep(2000))
						{
							if (k == 3)
								throw new IllegalStateException("GTK's chooser did not close");
							xdotool("windowfocus", "--sync", id);
							if (f == null)
								xdotool("key", "Escape");
							else
							{
								xdotool("type", "/"); // opens the location field (in an open dialog), where the key after may be lost
								// This gives the location field time to open; ctrl+a then selects
								// the "/" typed into it, so the path replaces it.
								Thread.sleep(300);
								xdotool("key", "ctrl+a");
								xdotool("type", "--delay", "10", f.getAbsolutePath());
								xdotool("key", "Return");
							}
						}
						// An answered chooser returns without interrupting the caller.
						return;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// This is reached on timeout and after any exception, both of which fail the test.
			System.err.println("No file chooser titled " + title + " answered");
			caller.interrupt();
		}, "choose " + title);
		// As a daemon, a thread still waiting does not keep the JVM from ending.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Whether JavaFX runs (it shows GTK's choosers). */
	private static boolean javaFX()
	{
		// JavaFX is detected only by its thread's name.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "JavaFX Application Thread".equals(t.getName()));
	}

	/** Runs xdotool with the arguments (up to 10 s); the lines it prints. */
	private static List<String> xdotool(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(List.of("xdotool"));
		cmd.addAll(List.of(args));
		// Error output is discarded, and only the printed lines (window ids, for search) are used.
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		if (!p.waitFor(10, TimeUnit.SECONDS))
			p.destroy();
		// A destroyed process's output is still read. The list is mutable because choose calls
		// removeAll on it.
		return new ArrayList<>(new String(p.getInputStream().readAllBytes()).lines().toList());
	}

	/** The components of this type in the container, in layout order. */
	public static <C> List<C> all(Container c, Class<C> type)
	{
		List<C> res = new ArrayList<>();
		for (Component child : c.getComponents())
		{
			// Only descendants are checked, never c itself, and a match's own children are
			// searched as well.
			if (type.isInstance(child))
				res.add(type.cast(child));
			if (child instanceof Container cc)
				res.addAll(all(cc, type));
		}
		return res;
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
}
