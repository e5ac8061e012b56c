/*
 * Lists the materials of a library, which it finds by reflection, and edits the chosen material's
 * diffuse color, opacity, texture image and texture size. When the list selection changes, choose
 * first commits any pending edits through preSave and the subclass's commitMaterial, then loads
 * the newly chosen material into the fields. refresh refills the list with d_loading set, so the
 * rebuild does not trigger that path. An observer on the events is registered only while the
 * dialog is modal and refreshes the list whenever materials of the dialog's type are modified. On
 * OK, validateData commits the open edits as well.
 */
package melvotra.scene3d.gui.materialdlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.gui.ColorIcon;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ImageBtn;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Chooses and edits the materials of a library: a list of the library's materials (with a "none" entry if
 * asked), an editor of the chosen one (color, opacity, texture image, size of one texture repeat), and the
 * subclass's library actions. Edits are committed through the subclass when another material is chosen and on
 * OK.
 */
public abstract class AMaterialDialog<MatT extends IMaterial, DBT extends IMaterialDB> extends guiDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * This is a sentinel entry that never passes d_type.isInstance, so choosing it sets d_choice
	 * to null. Its toString supplies the list text.
	 */
	private static final Object NONE = new Object()
	{
		@Override
		public String toString()
		{
			return melvotra.Intl.intl("(none)");
		}
	};

	protected final DBT d_texDB;
	/**
	 * This is the material shown in the editor, or null for none. Subclasses can read and replace
	 * it.
	 */
	protected MatT d_choice;
	private final Class<MatT> d_type;
	private final boolean d_addNone;
	private final Events d_events;
	private final IEventObserver d_observer;
	private final DefaultListModel<Object> d_model = new DefaultListModel<>();
	private final JList<Object> d_list = new JList<>(d_model);
	private final ColorButton d_color = new ColorButton();
	private final ValueField<UnitDouble> d_opacity;
	private final ValueField<UnitDouble> d_width, d_height;
	private final ImageBtn d_image = new ImageBtn();
	/**
	 * d_loading is true while refresh clears and refills the model. The selection events this
	 * fires must not call choose, which would commit edits or reload the editor in the middle of
	 * the rebuild.
	 */
	private boolean d_loading;

	protected AMaterialDialog(JFrame parent, String title, Events events, Class<MatT> type, DBT db, MatT choice, boolean addNoneEntry)
	{
		super(parent, title, OK | CANCEL);
		d_texDB = db;
		d_choice = choice;
		d_type = type;
		d_addNone = addNoneEntry;
		d_events = events;
		// The observer reacts only to modifications of MatT-typed objects. It is attached in
		// doModal and detached when doModal returns.
		d_observer = e -> {
			if (e.getEvents(type).isModified())
				refresh();
		};
		d_opacity = ValueFields.udFld(getPercentageUnit());
		d_width = ValueFields.udFld(getLengthUnit());
		d_height = ValueFields.udFld(getLengthUnit());
		d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d_list.setCellRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// The super call sets the colors and a default text from toString. For materials,
				// the text is replaced by the material's name and the icon by a swatch of its
				// diffuse color, with no icon when that color is null. The NONE entry keeps its
				// toString text.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof IMaterial m)
				{
					setText(name(m));
					Color c = m.getAttributes().getColor(MatChannel.DIFFUSE);
					setIcon(c == null ? null : new ColorIcon(c));
				}
				return this;
			}
		});
		d_list.addListSelectionListener(e -> {
			// Events still adjusting during a drag are ignored, as are events fired by refresh.
			if (!e.getValueIsAdjusting() && !d_loading)
				choose(d_list.getSelectedValue());
		});
		d_image.addActionListener(e -> {
			// The image counts as an edit only when the chooser reports a new image, so cancelling
			// the chooser leaves the editor unmodified.
			if (getImageBtnListener().chooseNewImage(d_image, melvotra.Intl.intl("Texture")))
				d_image.setModified(true);
		});
		guiPanel editor = new guiPanel();
		GridBagHelper eg = new GridBagHelper(editor, true);
		eg.addRow(new guiLabel(melvotra.Intl.intl("Color:")), d_color);
		eg.addRow(new guiLabel(melvotra.Intl.intl("Opacity:")), d_opacity);
		eg.addRow(new guiLabel(melvotra.Intl.intl("Texture:")), d_image);
		eg.addRow(new guiLabel(melvotra.Intl.intl("Texture width:")), d_width);
		eg.addRow(new guiLabel(melvotra.Intl.intl("Texture height:")), d_height);
		eg.finalizeRows();
		guiPanel actions = new guiPanel();
		GridBagHelper ag = new GridBagHelper(actions, true);
		ag.addRow(button(melvotra.Intl.intl("New..."), this::actionNew), button(melvotra.Intl.intl("Import..."), this::actionImport),
				button(melvotra.Intl.intl("Remove"), this::actionRemove),
				button(melvotra.Intl.intl("Remove Unused"), this::actionRemoveUnused));
		ag.finalizeRows();
		guiPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout());
		pane.add(new JScrollPane(d_list), BorderLayout.WEST);
		pane.add(editor, BorderLayout.CENTER);
		pane.add(actions, BorderLayout.SOUTH);
		refresh();
	}

	private static JButton button(String text, java.util.function.Consumer<ActionEvent> action)
	{
		JButton b = new JButton(text);
		// action::accept adapts the Consumer to the ActionListener the button takes.
		b.addActionListener(action::accept);
		return b;
	}

	private static String name(IMaterial m)
	{
		// Advanced materials are listed by their own name; any other material is listed by its
		// toString.
		return m instanceof IAdvancedMaterial am ? am.getName() : m.toString();
	}

	public abstract void actionNew(ActionEvent e);

	public abstract void actionImport(ActionEvent e);

	public abstract void actionRemove(ActionEvent e);

	public abstract void actionRemoveUnused(ActionEvent e);

	/** Stores the edited attributes and texture size into the material. */
	protected abstract void commitMaterial(MatT entry, UnitDouble width, UnitDouble height, IMatAttrs attrs, Component source);

	protected abstract IImageBtnListener getImageBtnListener();

	protected abstract IUnitSrc getLengthUnit();

	protected abstract IUnitSrc getPercentageUnit();

	protected abstract IUnitSrc getUnitlessUnit();

	/** @return the chosen material, null for none */
	public MatT getSelectedEntry()
	{
		return d_choice;
	}

	/** Chooses a material (null for none). */
	public void setChoice(MatT mat)
	{
		d_choice = mat;
		refresh();
	}

	/** @return new attributes: white, opaque, with the given diffuse texture (null for none) */
	public MatAttrs newAttrs(Texture diffuse)
	{
		MatAttrs attrs = new MatAttrs();
		attrs.setTexture(MatChannel.DIFFUSE, diffuse);
		return attrs;
	}

	public void showException(Exception e, String msg)
	{
		JOptionPane.showMessageDialog(this, msg + "\n" + e.getLocalizedMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Commits the edits of the chosen material.
	 * @return false if a field is invalid
	 */
	public boolean preSave()
	{
		// With no material chosen, or no field edited, nothing is committed and the result is
		// true. So switching between materials without edits never calls commitMaterial.
		if (d_choice == null || !editorModified())
			return true;
		// Each field is validated with warnings shown and modification allowed. Validation stops
		// at the first invalid field.
		if (!d_opacity.validateData(true, true) || !d_width.validateData(true, true) || !d_height.validateData(true, true))
			return false;
		MatAttrs attrs = new MatAttrs();
		attrs.setColor(MatChannel.DIFFUSE, d_color.getColor());
		// Opacity is read back in Unit.ONE, the unit loadEditor stores it in, whatever unit the
		// field displays.
		attrs.setOpacity(d_opacity.getValue().get(Unit.ONE));
		// A new repeated texture is built on the existing texture's uv set. An empty image button
		// removes the diffuse texture.
		attrs.setTexture(MatChannel.DIFFUSE, d_image.getImage() == null ? null : Texture.repeated(d_image.getImage(), uvSet()));
		commitMaterial(d_choice, d_width.getValue(), d_height.getValue(), attrs, this);
		// Clearing the flags keeps a later choose or OK from committing the same edits a second
		// time.
		setEditorModified(false);
		return true;
	}

	private String uvSet()
	{
		Texture t = d_choice.getAttributes().getTexture(MatChannel.DIFFUSE);
		// When the material has no diffuse texture yet, the name "uvset" is used as the uv set.
		return t != null ? t.uvSet : "uvset";
	}

	private boolean editorModified()
	{
		return d_color.isModified() || d_opacity.isModified() || d_image.isModified() || d_width.isModified() || d_height.isModified();
	}

	private void setEditorModified(boolean modified)
	{
		d_color.setModified(modified);
		d_opacity.setModified(modified);
		d_image.setModified(modified);
		d_width.setModified(modified);
		d_height.setModified(modified);
	}

	private void choose(Object selected)
	{
		// If commit fails, d_choice is still the old material, so refresh selects it again,
		// undoing the list click. refresh also calls loadEditor, which resets the fields from the
		// stored material.
		if (!preSave())
		{
			refresh();
			return;
		}
		// Anything that is not a MatT, such as the NONE entry or null from a cleared selection,
		// makes the choice null.
		d_choice = d_type.isInstance(selected) ? d_type.cast(selected) : null;
		loadEditor();
	}

	/** Lists the library's materials again and shows the choice. */
	private void refresh()
	{
		d_loading = true;
		d_model.clear();
		if (d_addNone)
			d_model.addElement(NONE);
		for (Object m : materials())
			if (d_type.isInstance(m))
				d_model.addElement(m);
		// The selection goes to the current choice, otherwise to the NONE entry when one is
		// listed, otherwise it is cleared. The list scrolls to the selected entry.
		d_list.setSelectedValue(d_choice != null ? d_choice : d_addNone ? NONE : null, true);
		d_loading = false;
		// Because the listener is suppressed during the rebuild, the editor is loaded here
		// directly.
		loadEditor();
	}

	private void loadEditor()
	{
		// With no choice, the fields are disabled but keep whatever values they last showed.
		boolean edit = d_choice != null;
		for (Component c : new Component[] {d_color, d_opacity, d_image, d_width, d_height})
			c.setEnabled(edit);
		if (edit)
		{
			IMatAttrs attrs = d_choice.getAttributes();
			d_color.setColor(attrs.getColor(MatChannel.DIFFUSE));
			d_opacity.setValue(new UnitDouble(attrs.getOpacity(), Unit.ONE));
			Texture tex = attrs.getTexture(MatChannel.DIFFUSE);
			d_image.setImage(tex == null ? null : tex.image);
			d_width.setValue(size(d_choice, "width"));
			d_height.setValue(size(d_choice, "height"));
		}
		// Flags are cleared after the values are set, so loaded values never count as edits.
		setEditorModified(false);
	}

	/** @return the materials of the library, by its flatten method */
	private Collection<?> materials()
	{
		// The library is asked first through a public flatten(Class) with the dialog's type, then
		// through a public flatten() with no arguments, and the first one found wins. If neither
		// exists the list is empty. Access and invocation errors become an IllegalStateException.
		for (Object[] args : new Object[][] {{d_type}, {}})
			try
			{
				Method m = d_texDB.getClass().getMethod("flatten", args.length == 0 ? new Class<?>[0] : new Class<?>[] {Class.class});
				return (Collection<?>)m.invoke(d_texDB, args);
			}
			catch (NoSuchMethodException e)
			{
				// try the next form
			}
			catch (IllegalAccessException | InvocationTargetException e)
			{
				throw new IllegalStateException(e);
			}
		return List.of();
	}

	/** @return the material's texture size property (width, height), 1 m if it has none */
	private static UnitDouble size(Object mat, String property)
	{
		try
		{
			// The size is read from a JavaBeans property named width or height whose type is
			// UnitDouble. If the material's class has no such readable property, the result is 1
			// m.
			for (PropertyDescriptor pd : Introspector.getBeanInfo(mat.getClass()).getPropertyDescriptors())
				if (pd.getName().equals(property) && pd.getReadMethod() != null && UnitDouble.class.isAssignableFrom(pd.getPropertyType()))
					return (UnitDouble)pd.getReadMethod().invoke(mat);
		}
		catch (IntrospectionException | IllegalAccessException | InvocationTargetException e)
		{
			throw new IllegalStateException(e);
		}
		return new UnitDouble(1, SI.METER);
	}

	@Override
	public int doModal()
	{
		// The observer is removed in finally, so it is detached even when doModal throws.
		d_events.addObserver(d_observer);
		try
		{
			return super.doModal();
		}
		finally
		{
			d_events.removeObserver(d_observer);
		}
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// Base validation runs first. When modification is allowed, the chosen material's edits
		// are also committed, so OK fails on an invalid field. With allowModify false, nothing is
		// committed.
		return super.validateData(showWarn, allowModify) && (!allowModify || preSave());
	}
}
