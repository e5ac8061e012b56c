package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JScrollPane;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.NamedPyroObject;

import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextArea;

/**
 * The "Advanced" tab of an editor: the FDS parameters that EltaBex does not model, typed by the user as
 * FDS text (<tt>NAME=value</tt>, one or more a line) for each record type the edited objects are written
 * as; optionally whether the objects are written even if nothing uses them.
 */
public class CustomFDSPanel extends guiPanel
{
	private static final long serialVersionUID = 1L;

	/** Show "write even if unused" (for objects written only when referenced). */
	public static final int FORCE_WRITE = 0x1;
	/** Show the record type above each parameter field. */
	public static final int TYPE_LABELS = 0x2;
	/** Show how the parameters are typed. */
	public static final int HELP = 0x4;

	/** The start of a parameter: its name followed by '='. */
	private static final Pattern s_paramStart = Pattern.compile("([A-Za-z][A-Za-z0-9_]*(?:\\([0-9:, ]*\\))?)\\s*=");
	private static final String s_mixed = Intl.intl("<mixed>");

	/** The force-write setting of the objects being loaded. */
	public static class AdvPropWrapper
	{
		/** Written even if unused; null if the objects differ. */
		public final Boolean forceWrite;
		/** The number of objects. */
		public final int numObjs;

		public AdvPropWrapper(Boolean forceWrite, int numObjs)
		{
			this.forceWrite = forceWrite;
			this.numObjs = numObjs;
		}
	}

	private final int d_flags;
	private final guiCheckBox d_forceWrite = new guiCheckBox(Intl.intl("Write to FDS even if not used"));
	private final guiPanel d_fieldsPnl = new guiPanel();
	/** The parameter field of each record type, in order. */
	private final Map<String, guiTextArea> d_fields = new LinkedHashMap<>();
	private boolean d_forceWriteLoaded;

	public CustomFDSPanel(int flags)
	{
		super(new BorderLayout(0, 6));
		d_flags = flags;
		setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		d_fieldsPnl.setLayout(new BoxLayout(d_fieldsPnl, BoxLayout.Y_AXIS));
		JScrollPane scroll = new JScrollPane(d_fieldsPnl);
		scroll.setPreferredSize(new Dimension(300, 150));
		add(scroll, BorderLayout.CENTER);
		if ((flags & HELP) != 0)
		{
			add(new guiLabel(Intl.intl("Additional FDS parameters, e.g. PARAM1=1.0, PARAM2='text'")), BorderLayout.NORTH);
		}
		if ((flags & FORCE_WRITE) != 0)
		{
			add(d_forceWrite, BorderLayout.SOUTH);
			d_forceWrite.setVisible(false);
		}
	}

	/** Empties the fields. */
	public void clear()
	{
		for (guiTextArea field : d_fields.values())
		{
			field.setValue("");
		}
		d_forceWriteLoaded = false;
		d_forceWrite.setVisible(false);
		setModified(false);
	}

	/**
	 * Shows a field for each of the record types (the text of a type shown before is kept).
	 *
	 * @return true if the types shown changed.
	 */
	public boolean setTypes(Collection<String> types)
	{
		if (new ArrayList<>(d_fields.keySet()).equals(new ArrayList<>(types)))
		{
			return false;
		}
		Map<String, guiTextArea> old = new LinkedHashMap<>(d_fields);
		d_fields.clear();
		d_fieldsPnl.removeAll();
		for (String type : types)
		{
			guiTextArea field = old.containsKey(type) ? old.get(type) : new guiTextArea();
			field.setLineWrap(true);
			field.setRows(3);
			d_fields.put(type, field);
			if ((d_flags & TYPE_LABELS) != 0 || types.size() > 1)
			{
				guiLabel label = new guiLabel("&" + type);
				label.setAlignmentX(Component.LEFT_ALIGNMENT);
				d_fieldsPnl.add(label);
			}
			field.setAlignmentX(Component.LEFT_ALIGNMENT);
			d_fieldsPnl.add(field);
		}
		d_fieldsPnl.revalidate();
		d_fieldsPnl.repaint();
		return true;
	}

	/** Shows the custom parameters of the objects ("&lt;mixed&gt;" where they differ). */
	public void load(Collection<?> objs)
	{
		List<String> types = new ArrayList<>();
		for (Object obj : objs)
		{
			if (obj instanceof ICustomFDSPropsContainer cont)
			{
				List<String> objTypes = new ArrayList<>();
				cont.getCustomFDSTypes(objTypes);
				for (String t : objTypes)
				{
					if (!types.contains(t))
					{
						types.add(t);
					}
				}
			}
		}
		setTypes(types);
		for (Map.Entry<String, guiTextArea> entry : d_fields.entrySet())
		{
			String text = null;
			boolean first = true;
			for (Object obj : objs)
			{
				if (!(obj instanceof ICustomFDSPropsContainer cont))
				{
					continue;
				}
				CustomFDSProps props = cont.getCustomFDSProps(entry.getKey());
				String objText = props == null ? "" : props.toString();
				if (first)
				{
					text = objText;
					first = false;
				}
				else if (!Objects.equals(text, objText))
				{
					text = s_mixed;
				}
			}
			entry.getValue().setValue(text == null ? "" : text);
		}
		setModified(false);
	}

	/** Shows the custom parameters of the objects and whether they are written even if unused. */
	public void load(Collection<?> objs, AdvPropWrapper adv)
	{
		load(objs);
		if ((d_flags & FORCE_WRITE) != 0)
		{
			d_forceWriteLoaded = true;
			d_forceWrite.setVisible(true);
			d_forceWrite.setSelected(Boolean.TRUE.equals(adv.forceWrite));
			d_forceWrite.setModified(false);
		}
	}

	/**
	 * Writes the parameters into the objects: the fields the user changed, and every field when one object
	 * is saved; the force-write setting if it was loaded.
	 */
	public void save(Collection<?> objs)
	{
		for (Object obj : objs)
		{
			if (!(obj instanceof ICustomFDSPropsContainer cont))
			{
				continue;
			}
			List<String> objTypes = new ArrayList<>();
			cont.getCustomFDSTypes(objTypes);
			for (Map.Entry<String, guiTextArea> entry : d_fields.entrySet())
			{
				String text = entry.getValue().getValue();
				boolean mixed = text.trim().equals(s_mixed);
				if (objTypes.contains(entry.getKey()) && !mixed && (entry.getValue().isModified() || objs.size() == 1))
				{
					CustomFDSProps props = parse(text);
					if (!Objects.equals(props, cont.getCustomFDSProps(entry.getKey())))
					{
						cont.setCustomFDSProps(entry.getKey(), props);
					}
				}
			}
			if (d_forceWriteLoaded && obj instanceof NamedPyroObject named && (d_forceWrite.isModified() || objs.size() == 1))
			{
				named.setForceWrite(d_forceWrite.isSelected());
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		d_forceWrite.setEnabled(enabled);
		for (guiTextArea field : d_fields.values())
		{
			field.setEnabled(enabled);
		}
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		for (Map.Entry<String, guiTextArea> entry : d_fields.entrySet())
		{
			String text = entry.getValue().getValue();
			if (!text.trim().equals(s_mixed) && !isValid(text))
			{
				if (showWarn)
				{
					guiDialog.showInvalidEntryMessage(this, String.format(
							Intl.intl("The %s parameters must be given as NAME=value."), entry.getKey()));
				}
				if (allowModify)
				{
					entry.getValue().requestFocus();
				}
				return false;
			}
		}
		return super.validateData(showWarn, allowModify);
	}

	/** True if the text is empty or starts with a parameter. */
	private static boolean isValid(String text)
	{
		String t = text.trim();
		if (t.isEmpty())
		{
			return true;
		}
		Matcher m = s_paramStart.matcher(t);
		return m.find() && m.start() == 0;
	}

	/** The parameters typed as <tt>NAME=value</tt>, separated by commas or lines. */
	private static CustomFDSProps parse(String text)
	{
		Map<String, String> props = new LinkedHashMap<>();
		String t = text.trim();
		Matcher m = s_paramStart.matcher(t);
		List<int[]> starts = new ArrayList<>();
		while (m.find())
		{
			if (!insideQuotes(t, m.start()))
			{
				starts.add(new int[] { m.start(), m.end() });
			}
		}
		for (int i = 0; i < starts.size(); i++)
		{
			String name = t.substring(starts.get(i)[0], starts.get(i)[1] - 1).trim();
			int end = i + 1 < starts.size() ? starts.get(i + 1)[0] : t.length();
			String value = t.substring(starts.get(i)[1], end).trim();
			while (value.endsWith(",") || value.endsWith("/"))
			{
				value = value.substring(0, value.length() - 1).trim();
			}
			props.put(name.toUpperCase(), value);
		}
		return props.isEmpty() ? CustomFDSProps.EMPTY : new CustomFDSProps(props);
	}

	private static boolean insideQuotes(String text, int pos)
	{
		int quotes = 0;
		for (int i = 0; i < pos; i++)
		{
			if (text.charAt(i) == '\'' || text.charAt(i) == '"')
			{
				quotes++;
			}
		}
		return quotes % 2 == 1;
	}
}
