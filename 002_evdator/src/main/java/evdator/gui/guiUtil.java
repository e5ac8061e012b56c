package evdator.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;

import org.jscience.physics.units.Unit;

import melvotra.gui.DecoratedIcon;
import melvotra.gui.SelectableAction;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.Pair;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.schematics.SimError;
import evdator.treeview.TVEntryPoint;
import evdator.treeview.Util;
import evdator.unitsystem.UnitSystem;

public class guiUtil extends melvotra.gui.guiUtil {

	/**
	 * Standard height of toolbar icons, in pixels.
	 */
    public static final int ICON_HEIGHT = 16;
	
	/**
	 * @return The specified filename in which the extension has been stripped off, if it exists.
	 */
	public static String getFileNameNoExt(String filename) {
		// Only the last dot counts: "a.tar.gz" gives "a.tar", ".hidden" gives "", and
		// "dir.v2/file" gives "dir".
		int extix = filename.lastIndexOf('.');
		if (extix < 0) {
			return filename;
		} else {
			return filename.substring(0, extix);
		}
	}
	
	/**
	 * 
	 * @param name The icon name (for example, "image.png"). This will be found under the resource folder "evdator/icons/".
	 * @return The icon if it could be loaded, else NULL.
	 */
	public static ImageIcon loadMerlinIcon(String name) {
		return loadMerlinIcon(name, -1);
	}
	
	/**
	 * 
	 * @param name The icon name (for example, "image.png"). This will be found under the resource folder "evdator/icons/".
	 * @return The icon if it could be loaded, else NULL.
	 */
	public static ImageIcon loadMerlinIcon(String name, int maxDimension) {
		return loadIcon("evdator/icons/" + name, maxDimension);
	}
	
	/**
	 * 
	 * @param key A key like "resizeOccNS". If already created, will return that cursor.
	 */
	public static Cursor createMerlinCursor(String key, String filename, int hotspotx, int hotspoty) {
		return createCursor(key, "evdator/icons/" + filename, hotspotx, hotspoty);
	}
	
	/** This does NOT add this action to any menu.
	 */
	public static JCheckBoxMenuItem createSelectableMenuItem(SelectableAction action) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
		item.addItemListener(action);
		return item;
	}
	
	public static JRadioButtonMenuItem[] createRbMenuItemMutexGroup(SelectableAction... actions) {
		JRadioButtonMenuItem[] items = new JRadioButtonMenuItem[actions.length];
		ButtonGroup group = new ButtonGroup();
		for(int i = 0; i < actions.length; i++) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(actions[i]);
			items[i] = (JRadioButtonMenuItem)melvotra.gui.guiUtil.initMenuItem(item, actions[i], group);
		}
		return items;
	}
	
	public static JRadioButtonMenuItem[] createRbMenuItemMutexGroup(Collection<? extends SelectableAction> actions) {
		return createRbMenuItemMutexGroup(actions.toArray(new SelectableAction[actions.size()]));
	}
	
	public static JToggleButton createToolbarToggleButton(SelectableAction action) {
		JToggleButton button = new JToggleButton(action);
		initToolbarBtn(action, button);
		// The listener lets the action track the button's selected state.
		button.addItemListener(action);
		return button;
	}

	public static JButton createToolbarButton(Action action) {
		JButton btn = new JButton(action);
		initToolbarBtn(action, btn);
		return btn;
	}

	private static void initToolbarBtn(Action action, AbstractButton btn) {
		Icon icon = (Icon)action.getValue(Action.SMALL_ICON);
		if (icon != null) {
			// Icon-only buttons drop their text. The action name becomes the tooltip only when
			// there is no non-blank short description.
			btn.setText("");
			String ttt = (String)action.getValue(Action.SHORT_DESCRIPTION);
			if (ttt == null || ttt.trim().equals("")) {
				btn.setToolTipText((String)action.getValue(Action.NAME));
			}
		}
	}
	
	public static void addMEMenuItems(JMenu menu, SelectableAction... actions) {
		// The shared group makes the items mutually exclusive, one selection at a time.
		ButtonGroup group = new ButtonGroup();
		for(int m = 0; m < actions.length; m++) {
			SelectableAction action = actions[m];
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
			item.addItemListener(action);
			menu.add(item);
			group.add(item);
		}
	}
	
	public static void addMEToolbarItems(JToolBar tb, SelectableAction... actions) {
		ButtonGroup group = new ButtonGroup();
		for(int m = 0; m < actions.length; m++) {
			JToggleButton item = createToolbarToggleButton(actions[m]);
			tb.add(item);
			group.add(item);
		}
	}
	
	/**
	 * 
	 * @return The <i>i</i> icon automatically grayed \w the appearance of the <i>c</i> component.
	 */
	public static Icon createDisabledIcon(Icon i, Component c) {
		if (i == null)
			return null;
		if (i instanceof ImageIcon) {
			return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) i).getImage()));
		} else {
			// Non-image icons are painted into a transparent ARGB image of their own size. An icon
			// with zero width or height makes the BufferedImage constructor throw
			// IllegalArgumentException.
			BufferedImage bi = new BufferedImage(i.getIconWidth(), i
					.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics g = bi.getGraphics();
			i.paintIcon(c, g, 0, 0);
			g.dispose();
			return new ImageIcon(GrayFilter.createDisabledImage(bi));
		}
	}
	
	private static class ErrorIconSet {
		public final Icon icon;
		public final Icon decorator;
		public ErrorIconSet(String iconName16, String iconName8) {
			this.icon = loadMerlinIcon(iconName16);
			this.decorator = loadMerlinIcon(iconName8);
		}
	}
	
	/**
	 * Loaded once when the class initialises. A file that cannot be loaded leaves the field null.
	 */
	private static final ErrorIconSet s_warningIcon = new ErrorIconSet("warn16.gif", "warn8.gif");
	private static final ErrorIconSet s_errorIcon   = new ErrorIconSet("error16.gif", "error8.gif");
		
	/**
	 * 
	 * @return The normal and disabled icon to represent the object, decorated with a warning or error marker if there are errors.
	 */
	public static Icon[] decorateIcons(EvdatorData md, TVEntryPoint<Object> tvep, Runnable redecorate, Component comp, IMerlinObj obj, Collection<? extends SimError> errors) {
		Icon[] baseIcons = tvep.getIcons(md, comp, obj, redecorate);
		
		// With no errors the array from the entry point is returned as is, undecorated.
		if (errors.isEmpty())
			return baseIcons;
		
		ErrorIconSet icons = chooseErrorIcons(errors);
		
		// A missing base icon is replaced by the plain 16-pixel marker rather than decorated.
		// Index 0 is the normal icon and index 1 the disabled icon.
		return new Icon[] { 
			(baseIcons[0] != null ? new DecoratedIcon(baseIcons[0], icons.decorator, DecoratedIcon.BOTTOM_RIGHT) : icons.icon),
			(baseIcons[1] != null ? new DecoratedIcon(baseIcons[1], icons.decorator, DecoratedIcon.BOTTOM_RIGHT) : icons.icon),
		};
	}
	
	private static ErrorIconSet chooseErrorIcons(Collection<? extends SimError> errors) {
		// First decide what to paint - warning or error
		SimError.Level maxLevel = SimError.Level.MODERATE;
		for(SimError se : errors) {
			if (se.level.severity > maxLevel.severity)
				maxLevel = se.level;
		}

		return (maxLevel == SimError.Level.MODERATE ? s_warningIcon : s_errorIcon);
	}
	
	/**
	 * Fouls up the tooltip on the combobox itself
	 * 
	 * @param c  The cell for which data has been requested. If handled, this function will modify the icon, error state, name, etc.
	 */
	public static boolean decorateComboRenderer(EvdatorData data, JComboBox<?> cb, JList<?> list, Object value, JLabel c, boolean isSelected, boolean cellHasFocus) {
		// Handed to the entry point so a later icon change repaints both the closed combo and its
		// popup list.
		Runnable redecorate = () -> {
			cb.repaint();
			list.repaint();
		};
		return decorateCellRenderer(data, redecorate, value, c, isSelected, cellHasFocus);
	}
	
	/**
	 * 
	 * @param c  The cell for which data has been requested. If handled, this function will modify the icon, error state, name, etc.
	 */
	public static boolean decorateCellRenderer(EvdatorData data, Runnable redecorate, Object value, JLabel c, boolean isSelected, boolean cellHasFocus) {
		if (value instanceof IMerlinObj) {
			TVEntryPoint<Object> ep = Util.getEP(value);
			IMerlinObj obj = (IMerlinObj)value;
			c.setText(ep.getName(data, obj));
			c.setFont(ep.getFont(data, obj));
			// An object that is not visible renders disabled, so the disabled icon below is the
			// one shown.
			c.setEnabled(ep.isVisible(data, obj));
			
			Collection<? extends SimError> errors = ep.getErrors(data, obj);
			Icon[] decorators = guiUtil.decorateIcons(data, ep, redecorate, c, obj, errors);
			c.setIcon(decorators[0]);
			c.setDisabledIcon(decorators[1]);
			c.setToolTipText(formatErrors(errors));
			c.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
			return true;
		}
		else {
			// False tells the caller that the value is not an IMerlinObj and that the label was
			// left untouched.
			return false;
		}
	}
	
	private static String formatErrors(Collection<? extends SimError> errors) {
		if (errors.isEmpty())
			return null;
		String msg = "";
		for(SimError error : errors) {
			// Errors with an empty cause are left out. If every cause is empty the result is null,
			// which clears the tooltip.
			if (error.cause.isEmpty())
				continue;
			if (!msg.isEmpty())
				msg += "<br>";
			// Only CRITICAL is shown as a bold "Error:". Every other level is listed as
			// "Warning:", whatever icon was chosen.
			if (error.level == SimError.Level.CRITICAL) msg += String.format("<b>%s %s</b>", Intl.intl("Error:"), error.cause);
			else msg += String.format("%s %s", Intl.intl("Warning:"), error.cause);
		}
		return msg.isEmpty() ? null : "<html>" + msg + "</html>";
	}
	
	/**
	 * Try to determine the unit type automatically.
	 */
	public static String format(UnitDouble ud) {
		int type = UnitSystem.getType(ud.getUnit());
		return format(ud, type);
	}
	
	/**
	 * 
	 * @param unitType If -1, will try to determine automatically.
	 */
	public static String format(UnitDouble ud, int unitType) {
		// -1 means the unit type is unknown. The value is then formatted in its own unit instead
		// of being converted to the application unit system.
		if (unitType == -1) unitType = UnitSystem.getType(ud.getUnit());
		
		if (unitType == -1)
			return Global.format(ud);
		
		UnitSystem us = EvdatorApp.getApp().getUnitSystem();
		Unit unit = us.getUnit(unitType);
		
		return Global.format(ud.convert(unit));
	}
	
	/**
	 * This allows more advanced formatting by inserting HTML-coded formatting tags yourself.
	 * (These will also look better when sized because the line wrapping works).
	 * 
	 * Newlines are converted to &lt;br&gt;.
	 */
	public static void setLongTooltip(JComponent component, String text) {
		text = text.replace("\n", "<br>");
		text = "<html>" + text + "</html>";
		component.setToolTipText(text);
	}
	
	/**
	 * Does not work if the control is not added to a document yet!!!
	 * 
	 * @return The number of wrapped lines that the text in this component occupies.
	 */
	public static int getWrappedLines(JTextComponent component) {
		int lines = 0;
		
		// Child 0 of the root view holds one view per paragraph, and each paragraph's child count
		// is its number of wrapped rows. The counts are only meaningful once the text has been
		// laid out.
		View view = component.getUI().getRootView(component).getView(0);
		int paragraphs = view.getViewCount();
		for(int i = 0; i < paragraphs; i++) {
			lines += view.getView(i).getViewCount();
		}
		return lines;
	}
	
    /**
     *  Shortens a string with a trailing "..." so that it fits in the given pixel width.
     *
     *  @param str            Input string to analyze
     *  @param maxPixelWidth  Pixel count we want the text to be shortened to
     *  @param fm             Object providing the fonts metrics
     *
     *  @return           The input string if it fits, otherwise the longest prefix plus "..." that fits
     *                    (empty if none fits).
     *
     */
    public static String shorten(String str, int maxPixelWidth, FontMetrics fm) {
    		// A string that already fits is returned unchanged, so the loop below only ever tries
    		// strict prefixes. A one-character string that is too wide skips the loop and yields
    		// "".
    		int testWidth = fm.stringWidth(str);
    		if (testWidth <= maxPixelWidth)
    			return str;
    	
        String prevBestStr = "";
        // Grows the prefix one character at a time and stops at the first one that is too wide.
        // For "abcdef", if "abc..." fits and "abcd..." does not, the result is "abc...". If even
        // "a..." is too wide, the result is "".
        for (int m = 1; m < str.length(); m++) {
        		String testStr = str.substring(0, m) + "...";
        		int width = fm.stringWidth(testStr);
        		if (width > maxPixelWidth)
        			return prevBestStr;
        		prevBestStr = testStr;
        }
        return prevBestStr;
    }
    
    /**
     * A JEditorPane set up to display HTML. No direct manipulation by user.
     */
    public static JEditorPane newHTMLLabel() {
    		JEditorPane editor = new JEditorPane("text/html", "");
        final Font font = UIManager.getFont("Label.font");
        // Makes the HTML body use the current Label font family and size, so the pane matches
        // ordinary labels.
        final String bodyRule = String.format("body { font-family: %s; font-size: %dpt; }", 
            font.getFamily(), font.getSize());
        ((HTMLDocument) editor.getDocument()).getStyleSheet().addRule(bodyRule);
        // Not opaque, so the parent background shows through like a label.
        editor.setOpaque(false);
        editor.setEditable(false);
        return editor;
    }
    
    public static void initButton(AbstractButton btn, Material mat) {
    		if (mat != null)
    			btn.setToolTipText(mat.getName());
    		else
    			btn.setToolTipText(null);
    }
    
    /**
     * Prepends "&lt;html&gt;" to a non-empty string and converts "\n" to "&lt;br&gt;".
     */
	public static String encodeToHtmlLabel(String str) {
		// Null and empty strings come back unchanged. No closing tag is appended.
		if (str == null || str.isEmpty()) return str;
		return "<html>" + str.replace("\n", "<br>");
	}
	
	public static Pair<String,String> encodeToHtmlLabel(String v1, String v2) {
		return new Pair<>(encodeToHtmlLabel(v1), encodeToHtmlLabel(v2));
	}
	
	public static Pair<String,String> encodeToHtmlLabels(String str1, String str2) {
		return new Pair<>(encodeToHtmlLabel(str1), encodeToHtmlLabel(str2));
	}

	/**
	 * If the specified component IS a window, returns it, else returns the parent window.
	 */
	public static Window getWindow(Component c) {
		// SwingUtilities.getWindowAncestor returns null for a component that is not inside a
		// window.
		return (c instanceof Window ? (Window)c : SwingUtilities.getWindowAncestor(c));
	}
	
	/**
	 * 
	 * @param item1 The first item
	 * @param label1 The label shown for the first item
	 * @param args Further alternating item and label pairs
	 */
	public static <T> guiComboBox<T> newCombo(T item1, String label1, Object... args) {
		assert
			(args.length % 2 == 0);
		
		List<T> items = new ArrayList<>();
		Map<T,String> labels = new HashMap<>();
		BiConsumer<T,String> add = (item2, label2) -> {
			items.add(item2);
			labels.put(item2, label2);
		};
		
		add.accept(item1, label1);
		// The index advances twice per pass, so an odd-length args array fails the assert or, with
		// assertions off, throws ArrayIndexOutOfBoundsException. A repeated item appears twice in
		// the list but keeps only its last label.
		for(int m = 0; m < args.length;) {
			T item = (T)args[m++];
			String label = (String)args[m++];
			add.accept(item, label);
		}
		
		guiComboBox<T> result = new guiComboBox<>(items);
		result.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The superclass call keeps the selection colours and border. Only the text is
				// replaced by the stored label, and a value with no label gets null text.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setText(labels.get(value));
		        return this;
			}
		});
		return result;
	}
    
    /**
     * 
     * @return Left is "uniform" button, right is "random" button. They are added to a mutex group.
     */
    public static Pair<guiRadioButton,guiRadioButton> createPlacementButtons() {
		guiRadioButton d_uniformRB = new guiRadioButton(Intl.intl("Uniform (hex grid)"), false);
		d_uniformRB.setToolTipText(Intl.intl("Places occupants uniformly in a hexagonal grid pattern."));
		
		guiRadioButton d_randomRB = new guiRadioButton(Intl.intl("Random"), true);
		d_randomRB.setToolTipText(Intl.intl("Places occupants randomly in the space."));
		
		group(new AbstractButton[] { d_uniformRB, d_randomRB });
		return new Pair<>(d_uniformRB, d_randomRB);
    }
	
	/**
	 * 
	 * @param container A JComponent, JMenu or JToolBar
	 * @param item A JComponent or Action
	 */
	public static void add(Object container, Object item) {
		// JMenu and JToolBar are JComponents too, so pairing them with a JComponent item takes
		// this first branch. A null container or item reaches the else branch and throws
		// NullPointerException while building the message.
		if (container instanceof JComponent && item instanceof JComponent)
			((JComponent)container).add((JComponent)item);
		else if (container instanceof JMenu && item instanceof Action)
			((JMenu)container).add((Action)item);
		else if (container instanceof JToolBar && item instanceof Action)
			((JToolBar)container).add((Action)item);
		else {
			String msg = String.format("Unable to match types: container=%s, item=%s", container.getClass().getName(), item.getClass().getName());
			throw new IllegalArgumentException(msg);
		}
	}
}
