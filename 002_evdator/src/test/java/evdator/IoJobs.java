package evdator;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;

import melvotra.gui.tool.Tool;

import evdator.builders.RectBuilder;
import evdator.mv.ModelView;
import evdator.mv.tools.NewRectTool;
import evdator.util.MerlinProps;

/**
 * What the import and export job tests share: answering the file chooser a job shows (the Swing one, which the
 * tests ask for in pom.xml), finding a dialog's fields, and rooms drawn through the rectangle tool's builder.
 */
public final class IoJobs
{
	private IoJobs()
	{
	}

	/** Answers the next file chooser titled title ("Open", "Save") with the file. */
	public static void choose(String title, File f)
	{
		EditJobs.answer(title, null, d -> {
			JFileChooser fc = EditJobs.find(d, JFileChooser.class);
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	/** The components of this type in the container, in layout order. */
	public static <C> List<C> all(Container c, Class<C> type)
	{
		List<C> res = new ArrayList<>();
		for (Component child : c.getComponents())
		{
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
