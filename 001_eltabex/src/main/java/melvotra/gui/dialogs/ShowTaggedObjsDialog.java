package melvotra.gui.dialogs;

import java.awt.Window;
import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiRadioButton;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Asks how to find the objects tagged with the given tags (having any, all, only, or exactly
 * those tags) and whether to select or list them.
 */
public class ShowTaggedObjsDialog extends guiDialog {
	private static final long serialVersionUID = 1L;

	/** The taggable objects of the application and their tags. */
	public interface ICallback<O, T> {
		Collection<? extends O> getAllTaggable();

		Set<? extends T> getTags(O obj);
	}

	/** How an object's tags are matched against the given tags. */
	public enum TagsCombine {
		/** Any of the tags. */
		ANY(Intl.intl("Union")),
		/** All of the tags. */
		ALL(Intl.intl("Intersection")),
		/** No tags other than the given ones. */
		ONLY(Intl.intl("Only")),
		/** Exactly the given tags. */
		EXACT(Intl.intl("Exact"));

		public final String desc;

		TagsCombine(String desc) {
			this.desc = desc;
		}
	}

	/** What to do with the objects found. */
	public enum ShowMode {
		SELECT,
		LIST
	}

	private final guiLabel d_tagsLbl = new guiLabel(" ");
	private final guiRadioButton d_any = new guiRadioButton(Intl.intl("Objects with any of the tags"));
	private final guiRadioButton d_all = new guiRadioButton(Intl.intl("Objects with all of the tags"));
	private final guiRadioButton d_only = new guiRadioButton(Intl.intl("Objects with no other tags"));
	private final guiRadioButton d_exact = new guiRadioButton(Intl.intl("Objects with exactly these tags"));
	private final guiRadioButton d_select = new guiRadioButton(Intl.intl("Select the objects"));
	private final guiRadioButton d_list = new guiRadioButton(Intl.intl("List the objects"));

	public ShowTaggedObjsDialog(Window owner) {
		super(owner, Intl.intl("Show Tagged Objects"), OK | CANCEL);
		new guiButtonGroup(d_any, d_all, d_only, d_exact);
		new guiButtonGroup(d_select, d_list);
		d_any.setSelected(true);
		d_select.setSelected(true);

		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Tags:"), d_tagsLbl, 1.0);
		gb.addTitle(Intl.intl("Find"));
		gb.addIdentRow(d_any);
		gb.addIdentRow(d_all);
		gb.addIdentRow(d_only);
		gb.addIdentRow(d_exact);
		gb.addTitle(Intl.intl("Show"));
		gb.addIdentRow(d_select);
		gb.addIdentRow(d_list);
		gb.finalizeRows();
	}

	/** Shows the names of the tags searched for. */
	public <T> void setTags(Collection<? extends T> tags, Function<? super T, String> getName) {
		d_tagsLbl.setText(tags.stream().map(getName).sorted().collect(Collectors.joining(", ")));
	}

	public TagsCombine getTagsCombine() {
		return d_all.isSelected() ? TagsCombine.ALL : d_only.isSelected() ? TagsCombine.ONLY
				: d_exact.isSelected() ? TagsCombine.EXACT : TagsCombine.ANY;
	}

	public ShowMode getShowMode() {
		return d_list.isSelected() ? ShowMode.LIST : ShowMode.SELECT;
	}

	/** The objects the chosen {@link #getTagsCombine()} finds. */
	public <O, T> LinkedIdentityHashSet<O> getTaggedObjs(ICallback<O, T> callback, Collection<? extends T> tags) {
		return getObjs(callback, tags, getTagsCombine());
	}

	public static <O, T> LinkedIdentityHashSet<O> getObjsAny(ICallback<O, T> callback, Collection<? extends T> tags) {
		return getObjs(callback, tags, TagsCombine.ANY);
	}

	public static <O, T> LinkedIdentityHashSet<O> getObjsAll(ICallback<O, T> callback, Collection<? extends T> tags) {
		return getObjs(callback, tags, TagsCombine.ALL);
	}

	public static <O, T> LinkedIdentityHashSet<O> getObjsOnly(ICallback<O, T> callback, Collection<? extends T> tags) {
		return getObjs(callback, tags, TagsCombine.ONLY);
	}

	public static <O, T> LinkedIdentityHashSet<O> getObjsExact(ICallback<O, T> callback, Collection<? extends T> tags) {
		return getObjs(callback, tags, TagsCombine.EXACT);
	}

	/** The taggable objects whose tags match the given tags as combined. */
	static <O, T> LinkedIdentityHashSet<O> getObjs(ICallback<O, T> callback, Collection<? extends T> tags, TagsCombine combine) {
		LinkedIdentityHashSet<O> result = new LinkedIdentityHashSet<>();
		for (O obj : callback.getAllTaggable()) {
			Set<? extends T> objTags = callback.getTags(obj);
			boolean match = switch (combine) {
				case ANY -> tags.stream().anyMatch(objTags::contains);
				case ALL -> !tags.isEmpty() && objTags.containsAll(tags);
				case ONLY -> !objTags.isEmpty() && tags.containsAll(objTags);
				case EXACT -> objTags.containsAll(tags) && tags.containsAll(objTags) && !objTags.isEmpty();
			};
			if (match)
				result.add(obj);
		}
		return result;
	}
}
