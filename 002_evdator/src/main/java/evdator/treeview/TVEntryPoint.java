/*
 * Bundles the callbacks a tree view uses to read and edit one kind of object, each taking the data
 * model and the object. Most public methods forward straight to their callback. A few add behavior
 * on top: placeholder objects report no errors, icons come paired with a cached greyed-out
 * variant, and disabled objects get a struck-through font.
 */
package evdator.treeview;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JLabel;

import evdator.EntryPoint;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.SimError;
import evdator.gui.guiUtil;

public class TVEntryPoint<T>
{
	/**
	 * Shared by every entry point, this maps a base icon to its disabled rendering so that each is
	 * built only once. Because it is a WeakHashMap, its keys are held weakly.
	 */
	private static final Map<Icon, Icon> s_disabledIcons = new WeakHashMap<>();

	private final EntryPoint.Getter<T, Collection<? extends SimError>> getErrors;
	private final EntryPoint.Getter<T, Collection<? extends SimError>> getRuntimeErrors;
	private final EntryPoint.Getter<T, String> getName;
	private final EntryPoint.Setter<T, String> setName;
	private final EntryPoint.Getter<T, Boolean> canRename;
	/**
	 * Unlike the other callbacks, the icon callback also takes a consumer that it can call once a
	 * late-loading icon is ready.
	 */
	private final EntryPoint.AsyncGetter<T, Icon> getIcon;
	private final EntryPoint.Getter<T, Font> getBaseFont;
	private final EntryPoint.Getter<T, Boolean> isVisible;
	private final EntryPoint.Getter<T, Boolean> isEnabled;
	private final EntryPoint.Getter<T, Boolean> getForcedAutoexpand;
	private final EntryPoint.Getter<T, Boolean> isLeaf;
	private final EntryPoint.Getter<T, Collection<?>> getChildren;
	private final EntryPoint.Getter<T, Object> getParent;

	/**
	 * Each callback is stored as given, with no null check, so it must be non-null for its
	 * matching method to work.
	 */
	public TVEntryPoint(
	        EntryPoint.Getter<T, Collection<? extends SimError>> getErrors,
	        EntryPoint.Getter<T, Collection<? extends SimError>> getRuntimeErrors,
	        EntryPoint.Getter<T, String> getName,
	        EntryPoint.Setter<T, String> setName,
	        EntryPoint.Getter<T, Boolean> canRename,
	        EntryPoint.AsyncGetter<T, Icon> getIcon,
	        EntryPoint.Getter<T, Font> getBaseFont,
	        EntryPoint.Getter<T, Boolean> isVisible,
	        EntryPoint.Getter<T, Boolean> isEnabled,
	        EntryPoint.Getter<T, Boolean> getForcedAutoexpand,
	        EntryPoint.Getter<T, Boolean> isLeaf,
	        EntryPoint.Getter<T, Collection<?>> getChildren,
	        EntryPoint.Getter<T, Object> getParent)
	{
		this.getErrors = getErrors;
		this.getRuntimeErrors = getRuntimeErrors;
		this.getName = getName;
		this.setName = setName;
		this.canRename = canRename;
		this.getIcon = getIcon;
		this.getBaseFont = getBaseFont;
		this.isVisible = isVisible;
		this.isEnabled = isEnabled;
		this.getForcedAutoexpand = getForcedAutoexpand;
		this.isLeaf = isLeaf;
		this.getChildren = getChildren;
		this.getParent = getParent;
	}

	public Collection<? extends SimError> getErrors(EvdatorData md, T obj)
	{
		// hide errors for any placeholders
		if (obj instanceof IMerlinObj
		        && ((IMerlinObj) obj).isPlaceholder())
			return Collections.emptyList();

		return this.getErrors.get(md, obj);
	}

	public Collection<? extends SimError> getRuntimeErrors(EvdatorData md, T obj)
	{
		// hide errors for any placeholders
		if (obj instanceof IMerlinObj
		        && ((IMerlinObj) obj).isPlaceholder())
			return Collections.emptyList();

		return this.getRuntimeErrors.get(md, obj);
	}

	public String getName(EvdatorData md, T obj)
	{
		return this.getName.get(md, obj);
	}

	public void setName(EvdatorData md, T obj, String newText)
	{
		this.setName.set(md, obj, newText);
	}

	public boolean canRename(EvdatorData md, T obj)
	{
		// The Boolean from the callback is unboxed here, so it must not return null. The same
		// holds for every boolean-returning method below.
		return this.canRename.get(md, obj);
	}

	protected Icon getIcon(EvdatorData md, T obj, Consumer<Icon> whenReady)
	{
		// Returns whatever icon the callback has now; the callback may later hand another icon to
		// whenReady.
		return this.getIcon.get(md, obj, whenReady);
	}

	/**
	 * Returns a two-element array: index 0 is the normal icon and index 1 its disabled version.
	 */
	public Icon[] getIcons(EvdatorData md, Component comp, T obj,
	        Runnable whenReady)
	{
		// The icon delivered later is dropped and whenReady only signals readiness, so the caller
		// must call getIcons again to obtain it.
		Icon baseIcon = getIcon(md, obj, icon -> whenReady.run());

		// try to fetch a cached disabled icon
		Icon disabledIcon = s_disabledIcons.get(baseIcon);

		// On a cache miss, the disabled icon is built against comp and stored. Later calls for the
		// same base icon, from any entry point or component, reuse that first rendering.
		if (disabledIcon == null)
		{
			// we don't have one -- create and cache it
			disabledIcon = guiUtil.createDisabledIcon(baseIcon, comp);
			s_disabledIcons.put(baseIcon, disabledIcon);
		}

		// and send it back
		return new Icon[] { baseIcon, disabledIcon };
	}

	public Font getBaseFont(EvdatorData md, T obj)
	{
		return this.getBaseFont.get(md, obj);
	}

	public Font getFont(EvdatorData md, T obj)
	{
		Font base = null;
		try
		{
			// Any exception from the font callback, not only a missing font, falls back to a fresh
			// JLabel's default font.
			base = getBaseFont(md, obj);
		}
		catch (Exception e)
		{
			// try using JLabel's default font
			base = new JLabel().getFont();
		}

		// Example: for a disabled object with a bold 12pt font, the copied attribute map keeps
		// bold and size and gains STRIKETHROUGH_ON, and deriveFont builds the new font from it.
		if (!isEnabled(md, obj))
		{
			// disabled objects are shown with strike-through
			Map<TextAttribute, Object> attribs = new HashMap<>(
			        base.getAttributes());
			attribs.put(TextAttribute.STRIKETHROUGH,
			        TextAttribute.STRIKETHROUGH_ON);
			base = base.deriveFont(attribs);
		}

		return base;
	}

	public boolean isVisible(EvdatorData md, T obj)
	{
		return this.isVisible.get(md, obj);
	}

	public boolean isEnabled(EvdatorData md, T obj)
	{
		return this.isEnabled.get(md, obj);
	}

	public boolean getForcedAutoexpand(EvdatorData md, T obj)
	{
		return this.getForcedAutoexpand.get(md, obj);
	}

	public boolean isLeaf(EvdatorData md, T obj)
	{
		return this.isLeaf.get(md, obj);
	}

	public Collection<?> getChildren(EvdatorData md, T obj)
	{
		return this.getChildren.get(md, obj);
	}

	public Object getParent(EvdatorData md, T obj)
	{
		return this.getParent.get(md, obj);
	}
}
