/*
 * Assembles the AHS point feature. It builds a composite data model under GUID and SEQ_IX, adds
 * entry points for the root, the group nodes and the points, and bundles them with ribbon, scene,
 * creation, paste, writer and dependency components into one Feature.
 */
package evdator.feature.ahs;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.data.schematics.SimError;
import evdator.feature.Feature;
import evdator.feature.TreeRootSeq;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.guiUtil;

public class AHSFeature {
	public static final String GUID = "AHS.data";
	public static final int SEQ_IX = TreeRootSeq.AHS_POINTS_IX;
	/**
	 * The icon is loaded once, when the class is initialised, as a 16-pixel SVG from a required
	 * resource.
	 */
	public static final ImageIcon ICON = guiUtil.loadIconSvg(
		FeatureUtil.getRequiredResource(AHSPoint.class, "icons/air-conditioner.svg"), 16);
	
	public static Feature create() {
		// The supplier creates a fresh AHSRoot whenever the model needs empty root data.
		DefaultCompositeDataModel<AHSRoot,AHSPoint> ahsData = new DefaultCompositeDataModel<>(() -> new AHSRoot(), GUID, SEQ_IX);
		ahsData.addDefaultRootEP(AHSRoot.class, ICON);
		ahsData.addDefaultNodeEP(AHSRoot.AHSNode.class, ICON, Intl.intl("Air_Handling_System_Zone_Point_Group"));
		
		EntryPointHelper<AHSPoint> ahsEp = ahsData.addDefaultObjectEP(AHSPoint.class, ICON, Intl.intl("Air_Handling_System_Zone_Point"));
		
		// The name group is drawn from every AHSPoint flattened out of the root, not just from one
		// group node.
		ahsEp.getNameGroup = EntryPointFactory.nameGroup(vd -> ((AHSRoot) vd.getComponentData(GUID)).flatten(AHSPoint.class));
		
		ahsEp.getErrors = (vd, obj) -> {
			List<SimError> errors = new ArrayList<>();
			
			// A point flagged invalid is reported as a critical error, with a hint to delete it or
			// re-attach it.
			if (obj.getInvalid())
				errors.add(new SimError(SimError.Level.CRITICAL, String.format(Intl.intl("%s is not connected to any zones."), obj.getName()),
					Intl.intl("Delete AHS or re-attach to a surface."), obj));
			
			return errors;
		};
		
		ISelectionRibbon ribbon = new AHSPointRibbon();
		AHSPointSceneItem sceneItem = new AHSPointSceneItem();
		NewAHSPoint ahsPoint = new NewAHSPoint();
		PasteHandler pathsPasteHandler = new DefaultPasteHandler(AHSRoot.class);
		
		return new Feature(
			ahsData,
			new AHSPrjDataWriter(),
			ribbon,
			sceneItem,
			ahsPoint,
			pathsPasteHandler,
			new AHSPointOISHandler(),
			new AHSPointDependencies(),
			new AHSDependencies()
		);
	}
}
