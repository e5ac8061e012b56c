package melvotra.scene3d.tools.popupmenu;

import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import melvotra.scene3d.tools.IAdvancedTool;
import melvotra.scene3d.tools.constraint.IConstraintGen;
import melvotra.util.Pair;

/** A choice of the tool's constraint generator among named ones. */
public class SnapConstraintMenuBuilder implements IPopupMenuBuilder
{
	private final List<Pair<Object, IConstraintGen>> d_choices;

	/** @param choices (name, generator) pairs */
	public SnapConstraintMenuBuilder(List<Pair<Object, IConstraintGen>> choices)
	{
		d_choices = List.copyOf(choices);
	}

	@Override
	public void build(IAdvancedTool tool, JPopupMenu menu)
	{
		ButtonGroup group = new ButtonGroup();
		for (Pair<Object, IConstraintGen> choice : d_choices)
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(String.valueOf(choice.v1), tool.getConstraintGen() == choice.v2);
			item.addActionListener(e -> tool.setConstraintGen(choice.v2));
			group.add(item);
			menu.add(item);
		}
	}

	/** Moves the tool to the next choice (the first if its generator is not a choice). */
	public void toggleCurrentConstraint(IAdvancedTool tool)
	{
		int ix = 0;
		for (int m = 0; m < d_choices.size(); m++)
			if (d_choices.get(m).v2 == tool.getConstraintGen())
				ix = (m + 1) % d_choices.size();
		if (!d_choices.isEmpty())
			tool.setConstraintGen(d_choices.get(ix).v2);
	}
}
