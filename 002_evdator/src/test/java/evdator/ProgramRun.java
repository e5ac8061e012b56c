package evdator;

import static evdator.EditJobs.answer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;

import evdator.actions.Exit;
import evdator.data.RecentFilesEntry;

/**
 * The program in a process of its own, for the jobs that end it (ProgramRunTest starts it): "licence" starts it as
 * Run does and tries an activation key; "exit FILE" leaves through File>Exit with FILE in Recent Files; "crash
 * MODEL" presses the worker crash test key with the model named MODEL. The dialogs' texts are printed.
 */
public final class ProgramRun
{
	private ProgramRun()
	{
	}

	/** The first button with the text in the container, or null. */
	public static AbstractButton button(Container c, String text)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof AbstractButton b && text.equals(b.getText()))
				return b;
			// The search is depth first, so a child's subtree is searched before its later
			// siblings.
			AbstractButton b = child instanceof Container cc ? button(cc, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/** Clicks the first button with the text in the container. */
	public static void click(Container c, String text)
	{
		// This throws NullPointerException when no button has the text.
		button(c, text).doClick();
	}

	/** Prints the dialog's title and texts. */
	private static void print(JDialog dlg)
	{
		StringBuilder sb = new StringBuilder("DIALOG " + dlg.getTitle() + ":");
		texts(dlg.getContentPane(), sb);
		System.out.println(sb);
	}

	private static void texts(Container c, StringBuilder sb)
	{
		for (Component child : c.getComponents())
		{
			// An editor pane's text (its HTML) is left out, as is a label without text.
			if (child instanceof JLabel l && l.getText() != null)
				sb.append(" | ").append(l.getText());
			else if (child instanceof JTextComponent t && !(t instanceof JEditorPane))
				sb.append(" | ").append(t.getText());
			if (child instanceof Container cc)
				texts(cc, sb);
		}
	}

	private static void link(Container c, String href)
	{
		for (Component child : c.getComponents())
		{
			// The activation is fired directly, as a click on the link would, with href as the
			// description and no URL. A matching pane's children are not searched.
			if (child instanceof JEditorPane p && p.getText().contains(href))
				p.fireHyperlinkUpdate(new HyperlinkEvent(p, HyperlinkEvent.EventType.ACTIVATED, null, href));
			else if (child instanceof Container cc)
				link(cc, href);
		}
	}

	public static void main(String[] args) throws Exception
	{
		// args[0] names the job; "exit" and "crash" also read args[1].
		switch (args[0])
		{
			case "licence" -> {
				// The answers are registered before Run.main shows the dialogs. The inner ones are
				// registered inside the handler, before link opens the key prompt.
				answer("Licensing and Activation", null, dlg -> {
					print(dlg);
					answer("Online Activation", null, key -> {
						EditJobs.find(key, JTextField.class).setText("0123-4567-89ab-cdef");
						click(key, "OK");
					});
					answer("Online Authorization Failed", null, failed -> {
						print(failed);
						click(failed, "OK");
						// After the failure box, the licensing dialog left open is printed again
						// and closed.
						for (Window w : Window.getWindows())
							if (w instanceof JDialog d && d.isShowing() && d.getTitle().equals("Licensing and Activation"))
							{
								print(d);
								click(d, "Close");
							}
					});
					link(dlg, "#promptForKey");
				});
				answer("Evdator (Unlicensed)", null, dlg -> {
					print(dlg);
					click(dlg, "OK");
				});
				// Answering No keeps the program from saving a model nobody edited.
				answer("Save Changes", "No", null); // start-up preference changes may have marked the model modified
				Run.main(new String[0]);
			}
			// "still running" prints only if Exit returns without ending the process, and the test
			// asserts it does not.
			case "exit" -> SwingUtilities.invokeLater(() -> {
				EvdatorApp app = new EvdatorApp(new String[0], true);
				// The file is added through the events so it is among the recent files saved at
				// exit.
				app.getData().getEvents().added(new RecentFilesEntry(args[1]));
				Exit.UI_HOOK.actionPerformed(new ActionEvent(app.getMainFrame(), ActionEvent.ACTION_PERFORMED, null));
				System.out.println("still running");
			});
			case "crash" -> SwingUtilities.invokeLater(() -> {
				EvdatorApp app = new EvdatorApp(new String[0], true);
				// The crash log is written beside this model file.
				app.getData().filename = args[1];
				for (String title : List.of("Unexpected Error", "Additional Information"))
					answer(title, null, dlg -> {
						print(dlg);
						click(dlg, title.startsWith("Unexpected") ? "OK" : "Cancel");
					});
				JRootPane root = app.getMainFrame().getRootPane();
				// The action bound to the accelerator on the root pane is looked up and run, as
				// pressing the key would.
				Object key = root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(EvdatorApp.WORKER_CRASH_ACCEL);
				root.getActionMap().get(key).actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, null));
			});
			default -> throw new IllegalArgumentException(args[0]);
		}
	}
}
