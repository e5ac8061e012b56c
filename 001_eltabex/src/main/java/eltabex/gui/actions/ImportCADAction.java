package eltabex.gui.actions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.ImportType;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.unitsystem.UnitSystem;

import melvotra.cad.in.CadImportUI;
import melvotra.cad.in.CadImporter;
import melvotra.cad.in.IGeomImportSession;
import melvotra.geometry.objs.IPrimContainer;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiJFXFileChooser;
import melvotra.gui.wizard.WizardDlg;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.PropertySet;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * File > Import CAD: reads a CAD file through the CAD import wizard into a group of obstructions, one an
 * imported object with geometry, each keeping the building-model class of its object and the BIM conversion
 * type from it (which Generate Model from BIM converts).
 */
public class ImportCADAction extends guiAction
{
	private static final long serialVersionUID = 1L;

	public ImportCADAction()
	{
		super(Intl.intl("Import CAD..."));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		EltaBex app = EltaBex.getApp();
		File f = new guiJFXFileChooser(null, null, Intl.intl("Open"), true, false, true,
				CadImporter.getSupportedFileFormats()).showOpenDialog();
		// A cancelled chooser returns null, and nothing is imported.
		if (f == null)
		{
			return;
		}
		PropertySet options = new PropertySet();
		options.set(CadImportUI.FILE, f);
		options.set(CadImportUI.LENGTH_UNIT_SRC, UnitSystem.getSource(UnitSystem.LENGTH));
		// the obstructions take the colours of the faces; they have no materials
		options.set(CadImportUI.MAT_FACTORY, (BiFunction<String, IMatAttrs, IMaterial>) (name, attrs) -> null);
		options.set(CadImportUI.WARNINGS, new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(),
				Warning.getWarningInfoDescriptions(), 0));
		try
		{
			WizardDlg<PropertySet> wizard = new WizardDlg<>(app.getActiveFrame(), Intl.intl("Import CAD"),
					String.format(Intl.intl("Import %s"), f.getName()), CadImportUI.getFirstWizardCard(options));
			wizard.init(options);
			if (wizard.doModal() != guiDialog.OK)
			{
				return;
			}
			ModelComposite root = new ModelComposite(f.getName());
			// Top-level nodes start from the identity, so only their own transforms carry them
			// into world coordinates.
			for (IGeomImportSession.Node node : CadImportUI.finalizeResult(options))
			{
				root.add(convert(node, TransformUtil.IDENTITY_INFO));
			}
			PyroMod md = app.getMediator();
			// The whole import is executed as one task under one name.
			md.getTaskManager().exec(new AddTask<>(md.getObstructions(), root), Intl.intl("Import CAD"));
			// Warnings collected by the import are shown only after the obstructions are added.
			WarningReport<Warning> report = options.get(CadImportUI.WARNINGS);
			if (!report.isEmpty())
			{
				new WarningDlg<>(app.getActiveFrame(), Intl.intl("Import Warning"), Intl.intl("Problem importing the file."),
						report).doModal();
			}
		}
		finally
		{
			// Runs whether the wizard is cancelled, finishes or throws.
			CadImportUI.cleanup(options);
		}
	}

	/**
	 * @return the obstruction of a node without children, otherwise a group of the node's obstruction (if it
	 * has geometry) and its children's
	 */
	private static IPyroObject convert(IGeomImportSession.Node node, TransformInfo parentToWorld)
	{
		// Each node's transform applies within its parent's, so geometry is placed by the whole
		// chain, and the children get this node's world transform.
		TransformInfo toWorld = parentToWorld.concatenate(node.transform);
		List<IPyroObject> objs = new ArrayList<>();
		// A node without geometry contributes only its children's group; with neither geometry nor
		// children it becomes an empty group.
		if (node.dg != DisplayGeom.EMPTY)
		{
			Obstruction obst = new Obstruction(node.name, node.dg.node.transform(toWorld));
			obst.setColors(colors(node.dg));
			obst.setObjectType(node.props.nodeType);
			obst.setBIMType(node.props.getBIMType());
			obst.setImportType(ImportType.fromBIMType(node.props.getBIMType()));
			if (node.children.isEmpty())
			{
				return obst;
			}
			objs.add(obst);
		}
		for (IGeomImportSession.Node child : node.children)
		{
			objs.add(convert(child, toWorld));
		}
		ModelComposite group = new ModelComposite(node.name);
		group.addAll(objs);
		return group;
	}

	/**
	 * @return the colour of each face, or one for all when they are alike; null (the surface's) where a face has
	 * no material
	 */
	private static Color[] colors(DisplayGeom dg)
	{
		Color[] colors = new Color[dg.node.getNumPrims(IPrimContainer.FACES)];
		for (int m = 0; m < colors.length; m++)
		{
			IPrimProps props = dg.props.get(m);
			colors[m] = props == IPrimProps.DEF ? null : props.getColor();
		}
		// E.g. three red faces give {red}, and faces all without material give {null}. No faces
		// give an empty array, since zero distinct values is not one.
		return Arrays.stream(colors).distinct().count() == 1 ? new Color[] { colors[0] } : colors;
	}
}
