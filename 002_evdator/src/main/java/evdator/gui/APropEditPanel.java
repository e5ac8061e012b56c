/*
 * Base Swing panel that edits a MerlinProps object and keeps its child editors and the props in
 * step both ways. Edits in text fields, buttons, combo boxes and value editors go through
 * d_updateToCommand to componentModified. That method validates, pauses the props, lets the
 * subclass write them in updateToProps and resumes. In the other direction, update calls
 * updateFromProps only for changes from another source that touch one of the interesting keys.
 * setProps hands the same props down to nested APropEditPanel children, and subclasses lay out
 * content with addSection and addSeparator, which place components one after another using d_col
 * and d_numSections.
 */
package evdator.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;
import melvotra.gui.value.IValEditor;

import evdator.util.MerlinProps;

/**
 * A panel that edits a property object. Changes made in its child components
 * are written to the props through updateToProps, and changes of the props
 * are shown through updateFromProps.
 * 
 * @param <PropType>
 *            The class of the props that this panel edits
 */
public abstract class APropEditPanel<PropType extends MerlinProps> extends guiPanel
		implements Observer, evdator.feature.comps.IPropEditor<PropType> {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the props being edited, created with this panel as its owner; props() returns null
	 * until setProps supplies props, so componentModified and update check for null first.
	 */
	private final MerlinProps.WeakRef<PropType> d_props = new MerlinProps.WeakRef<>(this);
	/**
	 * Next grid index for addComponent; 0 means nothing has been placed yet, so addSection first
	 * adds a spacer.
	 */
	private int d_col = 0;
	/**
	 * Number of sections added so far; it chooses the 12 versus 6 pixel gap and decides whether
	 * addSeparator adds anything. removeAll resets it together with d_col.
	 */
	int d_numSections = 0;
	/**
	 * Property keys given to the constructor; update refreshes the components only when one of
	 * them changed.
	 */
	private final Object[] d_interestingChanges;
	/**
	 * Shared command that routes every default listener into componentModified.
	 */
	private final IPropEditCommand d_updateToCommand;

	@Override
	public void activate() {
	}

	/**
	 * Returns the first component assignable to type, checking this panel first and then its
	 * descendants level by level, so a shallower match wins over a deeper one. A matching child is
	 * returned without looking inside it, and only non-matching containers are queued. For
	 * example, with this panel holding panel P whose child is a JTextField,
	 * getComponent(JTextField.class) checks this, then P, then the field. Returns empty when
	 * nothing matches.
	 */
	public <T> Optional<T> getComponent(Class<? extends T> type) {
		if (type.isInstance(this))
			return Optional.of(type.cast(this));

		// Do a breadth first search for the field type.
		Deque<Container> open = new ArrayDeque<>();
		open.addLast(this);
		while (!open.isEmpty()) {
			Container cont = open.removeFirst();
			int ccount = cont.getComponentCount();
			for (int m = 0; m < ccount; m++) {
				Component child = cont.getComponent(m);
				if (type.isInstance(child)) {
					return Optional.of(type.cast(child));
				} else if (child instanceof Container) {
					open.addLast((Container) child);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Writes the values of this panel's components to the given props. Called
	 * while the props are paused, see componentModified.
	 * 
	 * @param props
	 *            the props to write to
	 */
	protected void updateToProps(PropType props) {

	}

	/**
	 * Updates this panel's components from the given props. Called when the
	 * props are set and when one of the interesting properties changes from a
	 * source other than this panel.
	 * 
	 * @param props
	 *            the props to read from
	 */
	protected void updateFromProps(PropType props) {

	}

	/**
	 * Changes made with this panel as their source (keystroke edits, see componentModified) are
	 * skipped so the field being typed in is not rewritten. Other changes refresh the components
	 * only if an interesting key changed.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (props() == null || props().wasSource(this)) {
			return;
		}

		if (aPropChanged(d_interestingChanges)) {
			updateFromProps(props());
		}
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public void commit() {
	}

	/**
	 * The interesting keys are kept for update. The panel starts with a 3-pixel top and bottom
	 * empty border, which addSection and addSeparator later remove.
	 */
	public APropEditPanel(Object... interestingChanges) {
		super(new GridBagLayout());
		d_interestingChanges = interestingChanges;
		d_updateToCommand = new IPropEditCommand() {
			@Override
			public void updateProp(Component c, boolean hardValidate) {
				componentModified(c, hardValidate);
			}
		};
		setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
	}

	/**
	 * <p>
	 * Called if any child component in the group has a modification. If the
	 * data validates, the props are paused, updated through updateToProps and
	 * resumed.
	 * 
	 * @param c
	 *            The component that got the update.
	 * @param hardValidate
	 *            whether to validate strictly; if false, this panel is given
	 *            as the source of the change.
	 */
	protected void componentModified(Component c, boolean hardValidate) {
		// Nothing is written when there are no props or validateData rejects the data;
		// hardValidate is passed for both of its flags.
		if (props() == null || !validateData(hardValidate, hardValidate)) {
			return;
		}

		// A soft update (hardValidate false, from key releases) names this panel as source, which
		// update recognizes through wasSource and skips. A hard update (Enter, focus loss,
		// buttons, combo boxes) uses null, so update does not skip it.
		Object source = hardValidate ? null : this;
		// The subclass writes happen between pause and resume, as updateToProps expects; keep
		// these three calls in this order.
		props().pause(source);
		updateToProps(props());
		props().resume();
	}

	protected IPropEditCommand getUpdateToCommand() {
		return d_updateToCommand;
	}

	/**
	 * Stores the props, hands them to nested editor panels, then loads this panel's components.
	 * With null the reference and the children are still set to null, but updateFromProps is not
	 * called.
	 */
	@Override
	public void setProps(PropType props) {
		d_props.set(props);
		setChildProps(this, props);

		if (props == null) {
			return;
		}

		updateFromProps(props);
	}

	/**
	 * Walks the component tree under parent and calls setProps on each APropEditPanel it meets
	 * without descending into it, because that panel's own setProps covers its subtree. Raw types
	 * let props of any type reach panels of any type parameter.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <T extends MerlinProps> void setChildProps(Container parent, T props) {
		int compCount = parent.getComponentCount();
		for (int m = 0; m < compCount; m++) {
			Component child = parent.getComponent(m);
			if (child instanceof APropEditPanel)
				((APropEditPanel) child).setProps(props);
			else if (child instanceof Container)
				setChildProps((Container) child, props);
		}
	}

	@Override
	public PropType props() {
		return d_props.val();
	}

	/**
	 * Call only while props are set; there is no null check here or in aPropChanged.
	 */
	protected boolean propChanged(Object prop) {
		return props().propChanged(prop);
	}

	protected boolean aPropChanged(Object... props) {
		return props().aPropChanged(props);
	}

	/**
	 * Resets the layout counters so the next addSection starts again at index 0 with a new spacer
	 * and the 12-pixel first gap.
	 */
	@Override
	public void removeAll() {
		super.removeAll();
		d_numSections = 0;
		d_col = 0;
	}

	/**
	 * Places comp in a single cell of p with no fill and west anchoring, using the given insets.
	 */
	protected void add(guiPanel p, JComponent comp, int r, int c, int up, int left, int down, int right) {
		GridBagUtil.add(p, comp, r, c, 1, 1, up, left, down, right, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
	}

	/**
	 * Shows or hides the separator nearest before cont among this panel's direct children. The
	 * scan holds the AWT tree lock so the child list cannot change during the loop, stops at cont
	 * and remembers the last JSeparator seen. Nothing changes if cont is not a direct child or no
	 * separator precedes it; for example, with children [s1, A, s2, B] and cont B, only s2 is
	 * toggled.
	 */
	public void setPriorSeparatorVisible(Component cont, boolean visible) {
		JSeparator prevSep = null;
		boolean found = false;
		synchronized (getTreeLock()) {
			int ccount = getComponentCount();
			for (int m = 0; m < ccount; m++) {
				Component comp = getComponent(m);
				if (comp == cont) {
					found = true;
					break;
				} else if (comp instanceof JSeparator) {
					prevSep = (JSeparator) comp;
				}
			}
		}

		if (prevSep != null && found)
			prevSep.setVisible(visible);
	}

	/**
	 * Appends cont as the next section. The panel's own border is dropped, and a plain JComponent
	 * section gets the 3-pixel border instead, while nested editor panels keep their own. Example:
	 * addSection(a), addSeparator(), addSection(b) puts a 1-pixel strut at index 0, a at 1 with
	 * gap 12, the separator at 2 with gap 6 and b at 3 with gap 6.
	 */
	protected void addSection(Component cont) {
		setBorder(null);
		if (!(cont instanceof APropEditPanel<?>) && cont instanceof JComponent) {
			((JComponent) cont).setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
		}

		if (d_col == 0) {
			Component spacer = Box.createHorizontalStrut(1);
			GridBagUtil.add(this, spacer, d_col++, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0,
					GridBagConstraints.CENTER);
		}

		int leftSep = d_numSections == 0 ? 12 : 6;
		addComponent(cont, leftSep);
		d_numSections++;
		// A section that starts hidden also hides the separator before it, so no divider stands
		// alone.
		if (!cont.isVisible()) {
			setPriorSeparatorVisible(cont, false);
		}
	}

	/**
	 * Adds a vertical separator with gap 6 only after at least one section; before that it adds
	 * nothing and returns null, so callers must handle a null result.
	 */
	protected JSeparator addSeparator() {

		setBorder(null);

		if (d_numSections > 0) {
			JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
			addComponent(sep, 6);
			return sep;
		}

		return null;
	}

	/**
	 * Each component fills its cell vertically with CENTER anchoring and takes the next index;
	 * horizontal glue is added after every component.
	 */
	protected void addComponent(Component c, int leftSep) {
		GridBagUtil.add(this, c, d_col++, 0, 1, 1, 0, leftSep, 0, 0, GridBagConstraints.VERTICAL, 0, 1.0,
				GridBagConstraints.CENTER);
		GridBagUtil.addHorizontalGlue(this);
	}

	protected void addDefaultTFAction(JTextField... fields) {
		addDefaultTFAction(true, fields);
	}

	/**
	 * Gives each field only the default listeners: key releases (when resondToKeys is true) and
	 * permanent focus loss both reach componentModified.
	 */
	protected void addDefaultTFAction(boolean resondToKeys, JTextField... fields) {
		for (JTextField f : fields) {
			addTFAction(f, resondToKeys, d_updateToCommand);
		}
	}

	/**
	 * Registers the extra actions and then the default command on the field's key and focus
	 * events. Enter is bound to a hard update followed by selectAll, so the user can type over the
	 * value. Enter runs only the default command, not the extra actions.
	 */
	protected void addTFActions(JTextField field, boolean respondToKeys, IPropEditCommand... actions) {

		for (IPropEditCommand action : actions) {
			addTFAction(field, respondToKeys, action);
		}
		addTFAction(field, respondToKeys, d_updateToCommand);
		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		field.getInputMap().put(enter, "enter");

		field.getActionMap().put("enter", new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				d_updateToCommand.updateProp(field, true);
				field.selectAll();
			}
		});

	}

	/**
	 * Key releases give soft updates (hardValidate false), and a permanent focus loss gives a hard
	 * one. Temporary focus losses, such as switching to another window, are ignored, so nothing is
	 * written then.
	 */
	protected void addTFAction(JTextField field, boolean respondToKeys, IPropEditCommand action) {
		if (respondToKeys) {
			field.addKeyListener(new KeyAdapter() {

				@Override
				public void keyReleased(KeyEvent e) {
					action.updateProp(field, false);
				}

			});
		}

		field.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				if (!e.isTemporary()) {
					action.updateProp(field, true);
				}
			}
		});
	}

	protected <T extends JTextField> T initValueField(T field, IPropEditCommand... actions) {
		return initValueField(field, true, actions);
	}

	/**
	 * Makes the field 2 pixels shorter than its preferred height and sets 10 columns, then wires
	 * the listeners and returns the same field for chaining.
	 */
	protected <T extends JTextField> T initValueField(T field, boolean respondToKeys, IPropEditCommand... actions) {
		Dimension ps = field.getPreferredSize();
		ps.height -= 2;
		field.setPreferredSize(ps);
		field.setColumns(10);
		addTFActions(field, respondToKeys, actions);
		return field;
	}

	/**
	 * Each button's action event triggers a hard update through the default command.
	 */
	protected void addDefaultListener(AbstractButton... btns) {
		for (AbstractButton btn : btns) {
			addActionListener(btn, d_updateToCommand);
		}
	}

	protected void addActionListeners(AbstractButton btn, IPropEditCommand... actions) {
		for (IPropEditCommand cmd : actions) {
			addActionListener(btn, cmd);
		}

		addActionListener(btn, d_updateToCommand);
	}

	protected void addActionListener(final AbstractButton btn, final IPropEditCommand cmd) {
		btn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				cmd.updateProp(btn, true);
			}
		});
	}

	/**
	 * A value change in any editor triggers a hard update, reported with that editor's component.
	 */
	protected void addDefaultListener(IValEditor<?>... editors) {
		for (IValEditor<?> editor : editors) {
			editor.addValueListener(e -> {
				d_updateToCommand.updateProp(editor.getComponent(), true);
			});
		}
	}

	/**
	 * Shortens the combo box by 2 pixels, matching the text fields.
	 */
	protected <T extends JComboBox> T initComboBox(final T cb) {
		Dimension ps = cb.getPreferredSize();
		ps.height -= 2;
		cb.setPreferredSize(ps);

		/*
		 * ItemListener fires twice on a selection change: once for the
		 * deselected item and once for the selected one. So we only react to
		 * ItemEvent.SELECTED.
		 */
		cb.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED)
					d_updateToCommand.updateProp(cb, true);
			}
		});
		return cb;
	}

	/**
	 * Only plain JButtons lose 4 pixels of height; check boxes and toggle buttons keep their size.
	 * The extra actions are wired before the default command.
	 */
	protected <T extends AbstractButton> T initButton(final T btn, IPropEditCommand... actions) {
		if (btn instanceof JButton) {
			Dimension ps = btn.getPreferredSize();
			ps.height -= 4;
			btn.setPreferredSize(ps);
		}

		addActionListeners(btn, actions);
		return btn;
	}

}
