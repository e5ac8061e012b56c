/*
 * Data-model component that owns the results tree root, stored in the model's component data under
 * GUID. It creates, clears and restores that root, and places it in the tree roots at position
 * SEQ_IX. It also registers how DataNode objects are shown: an icon per node type and a bold
 * italic font for simulation or vis roots that contain a visible leaf.
 */
package evdator.feature.results;

import java.awt.Font;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.UIManager;

import melvotra.util.GroupedSequence;

import evdator.EntryPointHelper;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.feature.comps.IDataModel;
import evdator.gui.guiUtil;

public class ResultsDataComp implements IDataModel
{
	// static constants
	static final Icon icon_wind = guiUtil.loadIconSvg(
			ResultsDataComp.class.getResource("icons/wind.svg"), 16);
	static final Icon icon_vectorBezier2 = guiUtil.loadIconSvg(
			ResultsDataComp.class.getResource("icons/vector-bezier-2.svg"), 16);
	static final Icon icon_chartInfographic = guiUtil.loadIconSvg(
			ResultsDataComp.class.getResource("icons/chart-infographic.svg"), 16);
	static final Icon icon_fileAnalytics = guiUtil.loadIconSvg(
			ResultsDataComp.class.getResource("icons/file-analytics.svg"), 16);
	static final Icon icon_fileText = guiUtil.loadIconSvg(
			ResultsDataComp.class.getResource("icons/file-text.svg"), 16);

	/**
	 * Key under which the ResultsRoot is stored; other result classes read the root through this
	 * same key.
	 */
	static String GUID = "results.data";
	/**
	 * Sort position of the results root among the tree roots.
	 */
	static final int SEQ_IX = 103;

	@Override
	public void init(EvdatorData md)
	{
		md.setComponentData(GUID, new DataNode.ResultsRoot());
	}

	@Override
	public void reset(EvdatorData md)
	{
		((DataNode.ResultsRoot)md.getComponentData(GUID)).clear();
	}

	/**
	 * The destination keeps its own ResultsRoot object and takes the source's state, and selection
	 * entries that point to the source root are redirected to it; the assert checks the stored
	 * instance did not change.
	 */
	@Override
	public void loadFrom(EvdatorData src, EvdatorData dest)
	{
		// swap the component data back into destination
		DataNode.ResultsRoot srcComp = ((DataNode.ResultsRoot)src.getComponentData(GUID));
		DataNode.ResultsRoot destComp = ((DataNode.ResultsRoot)dest.getComponentData(GUID));

		destComp.restoreFrom(srcComp);
		dest.replaceInSel(srcComp, destComp);

		assert destComp == dest.getComponentData(GUID);
	}

	@Override
	public void addTreeRoots(EvdatorData md, GroupedSequence roots)
	{
		roots.add(SEQ_IX, md.getComponentData(GUID));
	}

	@Override
	public void registerEntryPointData()
	{
		EntryPointHelper<DataNode> rdnHelper = new EntryPointHelper<>(DataNode.class);

		// Only these three node types get an icon; any other DataNode returns null.
		rdnHelper.getIcon = (md, obj, size) -> {
			if(obj instanceof DataNode.ResultsRoot)
				return icon_chartInfographic;
			else if(obj instanceof DataNode.MergedData)
				return icon_fileAnalytics;
			else if(obj instanceof DataNode.TextData)
				return icon_fileText;
			return null;
		};

		// A root is emphasised as soon as one VisLeaf anywhere beneath it reports itself visible;
		// every other node uses the plain tree font.
		rdnHelper.getBaseFont = (md, node) -> {
			Font plain = (Font)UIManager.getFont("Tree.font");

			if(node instanceof DataNode.SimulationRoot || node instanceof DataNode.VisRoot)
			{
				Composite obj = (Composite)node;
				Collection<DataNode.VisLeaf> visLeafNodes = obj.flatten(DataNode.VisLeaf.class);

				// if any leaves under the sim root are visible, use bold italics
				if(visLeafNodes.stream().anyMatch(DataNode.VisLeaf::isVisible))
					return plain.deriveFont(Font.BOLD | Font.ITALIC);
			}

			return plain;
		};

		rdnHelper.register();
	}
}
