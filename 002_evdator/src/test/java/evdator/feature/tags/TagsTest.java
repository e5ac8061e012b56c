package evdator.feature.tags;

import static evdator.EditJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.List;
import java.util.Set;


import org.junit.jupiter.api.Test;

import evdator.EvdatorApp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.ShowObjectsDlg;

/** Setting tags on the selection through the ribbon and the tags dialog; showing the objects of several tags; listing a tag's objects from a double-click on it. */
class TagsTest
{
	private static Set<String> tags(SchematicRoom room)
	{
		// A room with no TAGS property has no tags.
		return TagsUtil.tagsAsStrings(room.getProp(EvdatorData.TAGS).orElse(Set.of()));
	}

	private static void setTags(UIHook hook, String title, String... tags) throws Exception
	{
		// The answer is set up before the hook runs, since the hook opens the dialog that must be
		// answered.
		answer(title, "OK", dlg -> find(dlg, TagsField.class).setTypedValue(Set.of(tags)));
		run(hook);
	}

	private static Tag tag(TagsRoot root, String name)
	{
		return root.flatten(Tag.class).stream().filter(t -> t.getName().equals(name)).findFirst().orElseThrow();
	}

	/** The tag feature's component of the type. */
	private static <T> T component(Class<T> type)
	{
		// Takes the first app component of the type and throws when there is none.
		return EvdatorApp.getApp().getComponents(Object.class).stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
	}

	@Test
	void addAndRemoveTagsThenListTheTagged() throws Exception
	{
		EvdatorData md = newModel();
		SchematicRoom a = room(md, "A", 0, 0, 4, 4), b = room(md, "B", 4, 0, 8, 4), c = room(md, "C", 8, 0, 12, 4);
		// the selection ribbon's tags field sets the tags of the selection
		select(md, a, b);
		onEdt(() -> {
			TagsField ribbon = find(EvdatorApp.getApp().getMainFrame().getContentPane(), TagsField.class);
			ribbon.setText("north");
			try
			{
				// A parse failure is rethrown as an AssertionError so that the test fails.
				ribbon.commitEdit();
			}
			catch(ParseException e)
			{
				throw new AssertionError(e);
			}
		});
		select(md, b, c);
		setTags(MixedTagsAddOp.UI_HOOK_ADD, "Add Tags", "east");
		// A has only north, B has both tags, and C has only east.
		assertEquals(List.of(Set.of("north"), Set.of("north", "east"), Set.of("east")), List.of(tags(a), tags(b), tags(c)));
		TagsRoot root = (TagsRoot)md.getComponentData(TagFeature.GUID);
		Tag north = tag(root, "north");

		// Show Tagged Objects with all of the selected tags
		select(md, north, tag(root, "east"));
		// The all-tags mode picks only the objects that carry every selected tag, here B alone.
		answer("Show Tagged Objects", "OK", dlg -> press(dlg, "Objects with all of the tags"));
		run(component(ShowTaggedObjects.class).getKeyboardShortcut().getOperator());
		assertEquals(Set.of(b), Set.copyOf(md.selection.getSelected(SchematicRoom.class)));

		select(md, b);
		// Removing north from B leaves only east on it.
		setTags(MixedTagsAddOp.UI_HOOK_REMOVE, "Remove Tags", "north");
		assertEquals(Set.of("east"), tags(b));

		// double-clicking a tag lists its objects
		select(md, north);
		run(component(ActivateTagAction.class).getDoubleClickActions().iterator().next());
		// North is now on A alone.
		assertEquals(List.of(a), listed(ShowObjectsDlg.class));
	}
}
