/*
 * Plugs source/sink elements into EvdatorData. init stores a SourceSinkElementRoot under GUID, and
 * reset, loadFrom and the tree-root and entry-point callbacks all cast that stored object back, so
 * they rely on init having run first. The entry points give the root, the group nodes and the
 * individual elements their icons, type names, root composite and conflict getters, and individual
 * elements also get validation errors.
 */
package evdator.feature.sourcesink;

import static evdator.Intl.intl;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import melvotra.util.GroupedSequence;

import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.data.EvdatorData;
import evdator.data.schematics.SimError;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.IDataModel;
import evdator.gui.guiUtil;

/** Data model for source/sink elements. */
public class SourceSinkElementData implements IDataModel{
	/**
	 * Key of the component data, which is also read by SourceSinkElementDependencies.
	 */
	public static final String GUID = "SourceSinkElement.data";
	/**
	 * Position of this root in the grouped sequence of tree roots.
	 */
	public static final int SEQ_IX = 53;
	
	/**
	 * A shared 16-pixel icon loaded once when the class is initialized.
	 */
	public static final ImageIcon ICON = guiUtil.loadIconSvg(
			FeatureUtil.getRequiredResource(SourceSinkElement.class, 
					"icons/source-sink-element.svg"), 16);

	@Override
	public void init(EvdatorData md) {
		md.setComponentData(GUID, new SourceSinkElementRoot());
	}

	@Override
	public void reset(EvdatorData md) {
		((SourceSinkElementRoot) md.getComponentData(GUID)).reset();
	}
	
	private static SourceSinkElementRoot getDataRoot(EvdatorData md) {
		return (SourceSinkElementRoot) md.getComponentData(GUID);
	}

	@Override
	public void loadFrom(EvdatorData src, EvdatorData dest) {
		var srcData = getDataRoot(src);
		var destData = getDataRoot(dest);
		// The destination root copies the source's state, and then any selection entries that
		// point to the source root are switched to the destination root.
		destData.restoreFrom(srcData);
		dest.replaceInSel(srcData, destData);
	}

	@Override
	public void addTreeRoots(EvdatorData md, GroupedSequence roots) {
		roots.add(SEQ_IX, md.getComponentData(GUID));
	}

	@Override
	public void registerEntryPointData() {
		//  Register root node.
		EntryPointHelper<SourceSinkElementRoot> rootHelper = 
				new EntryPointHelper<>(SourceSinkElementRoot.class);
	
		// Root node specific functions.
		rootHelper.getIcon = (md, obj, sizeHint) -> ICON;
		rootHelper.register();
		
		// Add common functions to register group node as a component group.
		EntryPointHelper<SourceSinkElementRoot.SourceSinkElementNode> compHelper = 
				new EntryPointHelper<>(SourceSinkElementRoot.SourceSinkElementNode.class);
	
		// Source/Sink component-specific functions.
		compHelper.getIcon = (md, obj, sizeHint) -> ICON;
		compHelper.getType = (md, obj) -> intl("Source_Sink_Element_Group");
		compHelper.getRootComposite = (md, obj) -> getDataRoot(md);
		compHelper.getConflict = EntryPointFactory.getStandardConflictGetter(SourceSinkElementRoot.SourceSinkElementNode.class);
	
		compHelper.register();
		
		// Individual Source/Sink elements.
		EntryPointHelper<SourceSinkElement> nodeHelper = new EntryPointHelper<>(SourceSinkElement.class);
		// Each element gets an icon tinted with its COLOR property, and a null element falls back
		// to the shared icon.
		nodeHelper.getIcon = (md, obj, sizeHint) -> {
			if (obj == null) return ICON;
			return guiUtil.loadIconSvg(SourceSinkElement.class.getResource("icons/source-sink-element.svg"), 
					obj.get(SourceSinkElement.COLOR), 16);
		};
		nodeHelper.getType = (md, obj) -> intl("Source_Sink_Element");
		nodeHelper.getRootComposite = (md, obj) -> getDataRoot(md);
		nodeHelper.getConflict = EntryPointFactory.getStandardConflictGetter(SourceSinkElement.class);
		// An element with no species yields one CRITICAL error that names it; otherwise the list
		// stays empty.
		nodeHelper.getErrors = (vd, obj) -> {
			List<SimError> errors = new ArrayList<>();
			// Make sure the species is set. 
			if (obj.get(SourceSinkElement.SPECIES) == null) {
				errors.add(new SimError(SimError.Level.CRITICAL, 
						String.format(intl("%s does not have a Species."), obj.getName()), 
						intl("Delete Source/Sink Element or set its Species."), obj));
			}
			
			return errors;
		};
		
		nodeHelper.register();
	}
}
