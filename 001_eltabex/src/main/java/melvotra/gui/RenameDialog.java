package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

import melvotra.Intl;

/**
 * Dialog renaming one or more objects with a name pattern: the pattern's
 * keywords (e.g. [N] for the current name, [#] for a number) are replaced for
 * each object, and a table previews the new names. New names must pass the
 * object's name validator and be unique in its name group.
 */
public class RenameDialog<T> extends guiDialog {
	private static final long serialVersionUID = 1L;

	/** What the dialog needs to know about the objects and the hierarchy they are in. */
	public interface ICallback<T> {
		/** The top object of the hierarchy <tt>obj</tt> is in. */
		Object getRoot(T obj);

		Object getParent(Object obj);

		List<Object> getChildren(Object obj);

		/** Every object under <tt>obj</tt>, at any depth. */
		List<Object> flattenHierarchy(Object obj);

		String getName(Object obj);

		String getTypeString(T obj);

		OptionalLong getResultsId(T obj);

		/** Test of valid names of <tt>obj</tt>, or null for any name. */
		Predicate<String> getNameValidator(T obj);

		/** The group in which names of <tt>obj</tt> must be unique, or null for none. */
		Object getUniqueNameGroup(T obj);

		/** The objects sharing names with the group <tt>group</tt>. */
		Collection<?> getGroupObjs(Object group);
	}

	/** The keywords of {@link #getDefaultKeywords}. */
	public enum DefaultKeywordOpts {
		/** [N]: the current name. */
		NAME,
		/** [T]: the type of the object. */
		TYPE,
		/** [P]: the name of the parent. */
		PARENT,
		/** [#]: the position of the object among its parent's children (from 1). */
		INDEX,
		/** [S]: the position of the object among the objects renamed (from 1). */
		SELECTION_IX,
		/** [R]: the results id of the object. */
		RESULTS_ID
	}

	/** A keyword of the name pattern and the text it stands for. */
	public static class KeywordInfo<T> {
		public final String keyword;
		public final String description;
		/** The text for an object and its position among the objects renamed. */
		private final BiFunction<T, Integer, String> d_text;

		public KeywordInfo(String keyword, String description, BiFunction<T, Integer, String> text) {
			this.keyword = keyword;
			this.description = description;
			d_text = text;
		}
	}

	private final ICallback<T> d_callback;
	private final List<KeywordInfo<T>> d_keywords;
	private final List<T> d_objs;
	private final guiTextField d_pattern = new guiTextField();
	private final NamesModel d_preview = new NamesModel();

	public RenameDialog(Window owner, ICallback<T> callback, List<KeywordInfo<T>> keywords, Collection<T> objs) {
		super(owner, Intl.intl("Rename"), OK | CANCEL);
		d_callback = callback;
		d_keywords = keywords;
		// A copy; its order gives the positions used by [S] and by [#] for objects without a
		// parent.
		d_objs = new ArrayList<>(objs);
		setResizable(true);

		// One object starts with its own name, several start with the first keyword.
		d_pattern.setText(d_objs.size() == 1 ? callback.getName(d_objs.get(0)) : keywords.isEmpty() ? "" : keywords.get(0).keyword);
		d_pattern.setColumns(30);
		d_pattern.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				// The preview is redrawn on every edit of the pattern.
				d_preview.fireTableDataChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				d_preview.fireTableDataChanged();
			}

			// Attribute changes do not change the text, so the preview stays as it is.
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});

		final JPanel keywordBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		for(KeywordInfo<T> k: keywords) {
			final JButton b = new JButton(k.keyword);
			b.setToolTipText(k.description);
			b.addActionListener(e -> {
				// Inserts at the caret, replacing any selected text.
				d_pattern.replaceSelection(k.keyword);
				d_pattern.requestFocusInWindow();
			});
			keywordBtns.add(b);
		}
		final JTable table = new JTable(d_preview);
		final JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new Dimension(420, 160));

		final guiPanel top = new guiPanel();
		final GridBagHelper gb = new GridBagHelper(top);
		gb.addRow(Intl.intl("New name:"), d_pattern, 1.0);
		if(!keywords.isEmpty())
			gb.addRow(Intl.intl("Insert:"), keywordBtns);
		final guiPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout(0, 8));
		pane.add(top, BorderLayout.NORTH);
		pane.add(sp, BorderLayout.CENTER);
	}

	/** The keywords chosen by <tt>opts</tt>. */
	public static <T> List<KeywordInfo<T>> getDefaultKeywords(ICallback<T> callback, Collection<T> objs,
		EnumSet<DefaultKeywordOpts> opts)
	{
		final List<KeywordInfo<T>> keywords = new ArrayList<>();
		for(DefaultKeywordOpts opt: opts) {
			keywords.add(switch(opt) {
				case NAME -> new KeywordInfo<T>("[N]", Intl.intl("Current name"), (o, i) -> callback.getName(o));
				case TYPE -> new KeywordInfo<T>("[T]", Intl.intl("Type"), (o, i) -> callback.getTypeString(o));
				case PARENT -> new KeywordInfo<T>("[P]", Intl.intl("Parent name"), (o, i) -> {
					final Object parent = callback.getParent(o);
					return (parent == null ? "" : callback.getName(parent));
				});
				case INDEX -> new KeywordInfo<T>("[#]", Intl.intl("Position in the parent"), (o, i) -> {
					final Object parent = callback.getParent(o);
					// Without a parent the position in the selection is used; an object missing
					// from its parent's children gives 0.
					return Integer.toString(parent == null ? i + 1 : callback.getChildren(parent).indexOf(o) + 1);
				});
				case SELECTION_IX -> new KeywordInfo<T>("[S]", Intl.intl("Position in the selection"),
					(o, i) -> Integer.toString(i + 1));
				case RESULTS_ID -> new KeywordInfo<T>("[R]", Intl.intl("Results id"), (o, i) -> {
					final OptionalLong id = callback.getResultsId(o);
					// An object without a results id gets empty text.
					return (id.isPresent() ? Long.toString(id.getAsLong()) : "");
				});
			});
		}
		return keywords;
	}

	/** The pattern applied to the object at position <tt>ix</tt>. */
	private String apply(T obj, int ix) {
		String name = d_pattern.getText();
		for(KeywordInfo<T> k: d_keywords) {
			// Every occurrence is replaced, keyword by keyword in list order, so text inserted for
			// one keyword is searched for the later keywords too.
			if(name.contains(k.keyword))
				name = name.replace(k.keyword, k.d_text.apply(obj, ix));
		}
		// Spaces at the ends are dropped, so an all-space result is empty and fails validation.
		return name.trim();
	}

	/**
	 * The new names of <tt>objs</tt> (taken from the dialog's objects, in
	 * their order for the position keywords); null where the name does not
	 * change.
	 */
	public List<String> generateNames(T[] objs) {
		final List<String> names = new ArrayList<>();
		for(T obj: objs) {
			// Objects not in the dialog take their position in objs.
			final int ix = d_objs.indexOf(obj);
			final String name = apply(obj, ix < 0 ? names.size() : ix);
			// An unchanged name is given as null.
			names.add(name.equals(d_callback.getName(obj)) ? null : name);
		}
		return names;
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if(!super.validateData(showWarn, allowModify))
			return false;
		// Keyed by identity, so equal but distinct objects keep separate names.
		final Map<T, String> names = new IdentityHashMap<>();
		for(int i = 0; i < d_objs.size(); ++i)
			names.put(d_objs.get(i), apply(d_objs.get(i), i));
		return validateNames(this, d_callback, d_objs, names::get).isPresent();
	}

	/**
	 * Check new names: each must pass its object's validator and be unique in
	 * its name group (among the objects not renamed and the new names).
	 * Objects whose name does not change are skipped.
	 * @return The new name of each object (null: unchanged), or empty when a
	 * name is invalid (the user has been told why).
	 */
	public static <T> Optional<Function<? super T, String>> validateNames(Window parent, ICallback<T> callback,
		Collection<? extends T> objs, Function<? super T, String> names)
	{
		final Map<T, String> result = new IdentityHashMap<>();
		final Map<Object, Set<String>> taken = new HashMap<>();
		final Set<Object> renamed = Collections.newSetFromMap(new IdentityHashMap<>());
		// The objects being renamed are collected first so that their old names are free in the
		// group: two objects can swap names.
		for(T obj: objs) {
			final String newName = names.apply(obj);
			if(newName != null && !newName.equals(callback.getName(obj)))
				renamed.add(obj);
		}
		for(T obj: objs) {
			String name = names.apply(obj);
			// Keeping the current name counts as no change and is not checked.
			if(name != null && name.equals(callback.getName(obj)))
				name = null;
			result.put(obj, name);
			if(name == null)
				continue;
			final Predicate<String> valid = callback.getNameValidator(obj);
			// An empty name is invalid even without a validator.
			if(name.isEmpty() || (valid != null && !valid.test(name))) {
				return invalid(parent, String.format(Intl.intl("\"%s\" is not a valid name for %s."), name,
					callback.getName(obj)));
			}
			final Object group = callback.getUniqueNameGroup(obj);
			if(group == null)
				continue;
			// Each group's taken names are built once, from its objects that are not being
			// renamed.
			final Set<String> used = taken.computeIfAbsent(group, g -> {
				final Set<String> s = new HashSet<>();
				for(Object o: callback.getGroupObjs(g)) {
					if(!renamed.contains(o))
						s.add(callback.getName(o));
				}
				return s;
			});
			// Fails when a kept name or an earlier new name in the group is the same, so two
			// objects cannot both get one new name.
			if(!used.add(name))
				return invalid(parent, String.format(Intl.intl("The name \"%s\" is already used."), name));
		}
		// Objects that were not in objs give null.
		return Optional.of(o -> result.get(o));
	}

	private static <T> Optional<Function<? super T, String>> invalid(Component parent, String msg) {
		// Without a parent no message is shown; the result is still empty.
		if(parent != null)
			JOptionPane.showMessageDialog(parent, msg, Intl.intl("Invalid Name"), JOptionPane.WARNING_MESSAGE);
		return Optional.empty();
	}

	private class NamesModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return d_objs.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int col) {
			return (col == 0 ? Intl.intl("Current Name") : Intl.intl("New Name"));
		}

		@Override
		public Object getValueAt(int row, int col) {
			final T obj = d_objs.get(row);
			// The new name is worked out again from the current pattern on every call.
			return (col == 0 ? d_callback.getName(obj) : apply(obj, row));
		}
	}
}
