/*
 * Assembles the tags feature. It builds a composite data model stored under GUID and SEQ_ID with a
 * TagsRoot root, tag-group nodes and Tag objects, each entry point using the tag icon. It adds
 * naming rules for tags. The model is handed to Feature together with the ribbon, paste handler,
 * show-tagged-objects item, double-click action and input-stream handler.
 */
package evdator.feature.tags;

import javax.swing.ImageIcon;

import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.gui.guiUtil;

public class TagFeature {
	/** Identifier of the tag component data. */
	public static final String GUID = "Tags.data";
	
	/** Sequence number of the tag component data. */
	public static final int SEQ_ID = 2;
	
	public static final ImageIcon ICON = guiUtil.loadMerlinIcon("tag16.png");
	
	public static Feature create() {
		DefaultCompositeDataModel<TagsRoot,Tag> tagData = new DefaultCompositeDataModel<>(() -> new TagsRoot(), GUID, SEQ_ID);
		tagData.addDefaultRootEP(TagsRoot.class, ICON);
		tagData.addDefaultNodeEP(TagsRoot.TagNode.class, ICON, Intl.intl("Tag_Group"));
		
		EntryPointHelper<Tag> tagEP = tagData.addDefaultObjectEP(Tag.class, ICON, Intl.intl("Tag"));
		// The name group for a tag is every Tag flattened out of the TagsRoot that the workspace
		// stores under GUID.
		tagEP.getNameGroup = EntryPointFactory.nameGroup(vd -> ((TagsRoot) vd.getComponentData(GUID)).flatten(Tag.class));
		tagEP.getNameFormat = (vd, obj) -> StringTagsUtil.getValidTagNamePredicate();
		
		TagsRibbon selectionRibbon = new TagsRibbon();
		
		DefaultPasteHandler pasteHandler = new DefaultPasteHandler(TagsRoot.class);
		
		return new Feature(tagData, selectionRibbon,
				pasteHandler,
				new ShowTaggedObjects(),
				new ActivateTagAction(), new TagsInputstreamHandler());
	}
}
