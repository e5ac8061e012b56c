package evdator.feature.flowpaths;

import java.awt.Color;
import java.util.EnumSet;

import javax.swing.ImageIcon;

import melvotra.util.IPropertySet;

import evdator.feature.comps.FeatureUtil;
import evdator.gui.guiUtil;

public class FlowPathDispProps {

    public static final ImageIcon ICON = guiUtil.loadIconSvg(
	    FeatureUtil.getRequiredResource(FlowPath.class, "icons/fpa.svg"), 16);

    public static final Color FLOW_AREA_COLOR = new Color(255, 72, 72);

    public static enum Options {
	SHOW_AREA_CALCULATION
    }

    /**
     * Starts empty, so the area calculation is shown only after SHOW_AREA_CALCULATION is added.
     */
    public static final IPropertySet.Prop<EnumSet<Options>> OPTIONS = new IPropertySet.Prop<>(0x3289BA3, EnumSet.noneOf(Options.class));

}
