/*
 * Builds the flow-path feature: a composite data model keyed by GUID, with entry points for the
 * root, path groups and individual flow paths, plus validation callbacks that report design-time
 * and runtime errors per path. The error callbacks share one invalid-path check, so an unattached
 * path shows up in both lists. Everything else (element data, project writers, ribbons, scene
 * item, the one- and two-point creation tools, paste handlers, ops, delete handlers and dependency
 * trackers) is built here and bundled into a single Feature.
 */
package evdator.feature.flowpaths;

import static evdator.Intl.intl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.data.schematics.SimError;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.guiUtil;

public class FlowPathsFeature {
	public static final String GUID 			= "flowpaths.data";
	public static final int		SEQ_IX 			= 47;
	
	public	static final ImageIcon ICON =
			guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(FlowPath.class,"icons/route.svg"),16);
	
	/**
	 * Angular tolerance of one degree, converted by Util3D.toParallelTol into the form
	 * testParallel takes; used to decide whether the start and end wall normals count as parallel.
	 */
	private static final double WALL_NORMAL_TOLERANCE = Util3D.toParallelTol(Math.toRadians(1));
	
	public static Feature create() {
		DefaultCompositeDataModel<FlowPathRoot,FlowPath> pathData =
				new DefaultCompositeDataModel<>(
						FlowPathRoot::new,
						GUID, SEQ_IX);
		pathData.addDefaultRootEP(FlowPathRoot.class, ICON);
		pathData.addDefaultNodeEP(FlowPathRoot.FlowPathNode.class, ICON, intl("Flow_Path_Group"));
		EntryPointHelper<FlowPath> flowpathEp = pathData.addDefaultObjectEP(FlowPath.class, ICON, intl("Flow_Path"));
		// Name grouping flattens the whole path tree taken from the model's component data, so
		// names are grouped across every FlowPath in every group, not just within one group node.
		flowpathEp.getNameGroup = EntryPointFactory.nameGroup(
			vd -> vd.<FlowPathRoot>getComponentData(FlowPathsFeature.GUID).flatten(FlowPath.class)
		);
		
		EntryPointHelper<FlowPath> fpHelper = new EntryPointHelper<>(FlowPath.class);
		
		// Shared check used by both getErrors and getRuntimeErrors; it returns an empty list for a
		// valid path and one CRITICAL error for a path not attached to any zone.
		EntryPoint.Getter<FlowPath, Collection<? extends SimError>> invalidErr =
			(vd,fp) -> {
				List<SimError> errors = new ArrayList<>();
				if (fp.isInvalid()) {
					String error = String.format(intl("%s is not connected to any zones."),fp.getName());
					String fix = intl("Delete Flow Path or re-attach to a surface.");
					errors.add(new SimError(SimError.Level.CRITICAL,error,fix,fp));
				}
				return errors;
			}
		;
		
		fpHelper.getErrors =
			(vd,fp) -> {
				List<SimError> errors = new ArrayList<>();
				// The parallel-wall warning is only computed when the multiplier is not
				// overwritten and the path joins two different components through two walls;
				// setting OVERWRITE_MULTIPLIER, as the fix text advises, silences it.
				if (!fp.get(FlowPath.OVERWRITE_MULTIPLIER) &&
					fp.get(FlowPath.START_COMP) != null &&
					fp.get(FlowPath.END_COMP) != null &&
					fp.get(FlowPath.START_COMP) != fp.get(FlowPath.END_COMP) &&
					fp.get(FlowPath.START_WALL) != null &&
					fp.get(FlowPath.END_WALL) != null
				) {
					Vector3d norm1 = fp.get(FlowPath.START_NORMAL);
					Vector3d norm2 = fp.get(FlowPath.END_NORMAL);
					// For example, a path joining two walls at right angles fails this test and
					// yields one MODERATE warning; walls within about one degree pass and add
					// nothing.
					if (!Util3D.testParallel(norm1,norm2,WALL_NORMAL_TOLERANCE)) {
						errors.add(new SimError(
								SimError.Level.MODERATE,
								"<html>"+intl("The flow path connects non-parallel walls. The calculated flow area might not match the desired value.<p>Manually enter the <b>Area</b> in the property panel."),
								"<html>"+intl("Specify a <b>Multiplier</b> for the flow path."),
								fp));
					}
				}
				errors.addAll(invalidErr.get(vd, fp));
				return errors;
			}
		;
		
		fpHelper.getRuntimeErrors =
			(vd,fp) -> {
				List<SimError> errors = new ArrayList<>();
				Collection<FlowPath> conflicts = fp.getConflicts();
				if (conflicts.size() != 0) {
					// The reported objects list the checked path first, then every conflicting
					// path, so the single error refers to all of them; capacity is pre-sized to
					// conflicts plus one.
					List<FlowPath> objs = new ArrayList<>(conflicts.size()+1);
					objs.add(fp);
					objs.addAll(conflicts);
					String error = String.format(intl("%s has possible conflicts with Flow Paths of the same type."),fp.getName());
					String fix = intl("Delete or move the conflicting Flow Paths.");
					errors.add(new SimError(SimError.Level.MODERATE,error,fix,objs));
				}
				
				errors.addAll(invalidErr.get(vd, fp));
				return errors;
			}
		;
		
		fpHelper.register();
		
		FlowElementData elementData = new FlowElementData();
		FlowPathPrjWriter pathWriter = new FlowPathPrjWriter();
		FlowElementPrjWriter elementWriter = new FlowElementPrjWriter();
		
		// Created before elemRibbon because the element ribbon is built from this op's uiHook.
		EditFlowElementOp editFlowElemOp = new EditFlowElementOp();
		FindShaftOp shaftSearchOp = new FindShaftOp();
		
		ISelectionRibbon elemRibbon = 
			ISelectionRibbon.newDefaultSelectionRibbon(FlowElement.class, editFlowElemOp.uiHook);
		ISelectionRibbon ribbonItem = new FlowPathRibbon();
		FlowPathSceneItem sceneItem = new FlowPathSceneItem();
		NewFlowPath1Pt tool1Pt = new NewFlowPath1Pt();
		NewFlowPath2Pt tool2Pt = new NewFlowPath2Pt();
		
		PasteHandler pathsPasteHandler = new DefaultPasteHandler(FlowPathRoot.class);
		PasteHandler elementsPasteHandler = new DefaultPasteHandler(FlowElementRoot.class);
		
		return new Feature(
				pathData, elementData,
				pathWriter, elementWriter,
				ribbonItem, elemRibbon,
				sceneItem,
				tool1Pt, tool2Pt,
				pathsPasteHandler, elementsPasteHandler,
				editFlowElemOp, shaftSearchOp,
				new EditFlowElementsMgrOp(), new FlowPathWindProfDeleteHandler(), new FlowPathFlowElemDeleteHandler(),
				new FlowPathDependencies(), new DebugOp(), new FlowElementOISHandler(),
				new FlowPathOISHandler(), new FlowElementDependencies()
		);
	}
}
