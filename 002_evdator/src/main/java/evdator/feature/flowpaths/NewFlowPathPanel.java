/*
 * Swing editor for one flow path's properties, kept in step with a FlowPathBuilder through the
 * APropEditPanel base class. The constructor hands the superclass the property keys, builds the
 * widgets and lays them out in stacked sections with separators between them. updateFromProps
 * copies builder values into the widgets, and updateToProps writes the editable ones back inside a
 * pause/resume pair. Zones, azimuth and coordinates are display-only, and the zone arrow is the
 * one control in the flow-direction area whose value is written back. The mode fixed at
 * construction decides whether one or two coordinate columns are laid out.
 */
package evdator.feature.flowpaths;

import static evdator.Intl.intl;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.vecmath.Point3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import melvotra.gui.HTMLBtn;
import melvotra.gui.LinkStatus;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.windprofiles.WindProfile;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

public class NewFlowPathPanel extends APropEditPanel<FlowPathBuilder>
{
	private static final long serialVersionUID = 1L;
	
	private final guiTextField d_name;
	private final ColorButton d_color;
	
	private final guiComboBox<FlowElement> d_flowElement;
	private final guiComboBox<WindProfile> d_windProfile;
	
	private final MerlinUDF d_startLocationX;
	private final MerlinUDF d_startLocationY;
	private final MerlinUDF d_startLocationZ;
	
	private final MerlinUDF d_endLocationX;
	private final MerlinUDF d_endLocationY;
	private final MerlinUDF d_endLocationZ;
	
	private final MerlinUDF d_elevation;
	
	private final MerlinUDF d_windPressure;
	private final MerlinUDF d_azimuth;
	
	/**
	 * Zone buttons start with empty text and get the zone names only in updateFromProps.
	 */
	private final HTMLBtn d_startZone;
	private final HTMLBtn d_direction;
	private final HTMLBtn d_endZone;
	
	private final guiDoubleField d_multiplier;
	
	private final guiRadioButton d_constantWindPressure;
	private final guiRadioButton d_variableWindPressure;
	
	private final guiCheckBox d_overwriteColor;
	
	private final FlowPathBuilder.Mode d_mode;
	
	/**
	 * Direction is kept only as this button text: the right arrow means true and the left arrow
	 * means false.
	 */
	private final static String RIGHT_ARROW = "&rarr;";
	private final static String LEFT_ARROW = "&larr;";
	
	/**
	 * Top-level sections in display order; finalizeSections reads this list to add them with
	 * separators.
	 */
	private final ArrayList<guiPanel> d_sections;
	
	public NewFlowPathPanel(EvdatorData vd, FlowPathBuilder.Mode mode)
	{
		// Property keys this panel is registered for, including the two elevation keys from
		// FlowPathBuilder.
		super(FlowPath.NAME, FlowPath.FLOW_ELEMENT, FlowPath.OVERWRITE_COLOR,
			FlowPath.COLOR, FlowPath.OVERWRITE_MULTIPLIER,
			FlowPath.CONSTANT_WIND_PRESSURE, FlowPath.WIND_PRESSURE,
			FlowPath.WIND_PROFILE, FlowPath.AZIMUTH, FlowPath.START_ZONE,
			FlowPath.END_ZONE, FlowPath.DIRECTION, FlowPath.START_LOCATION,
			FlowPath.END_LOCATION, FlowPath.TAGS,
			FlowPathBuilder.OVERWRITE_ELEVATION,
			FlowPathBuilder.RELATIVE_ELEVATION);
		d_sections = new ArrayList<guiPanel>();
		d_mode = mode;
		d_name = initValueField(new guiTextField());
		d_color = guiUtil.newColorButton();
		// Each colour change is pushed into the props at once, without waiting for a full
		// updateToProps.
		d_color.addObserver((o, arg) -> props()
			.set(FlowPath.COLOR, d_color.getColor()));
		
		d_flowElement = initComboBox(
			new MerlinComboBox<FlowElement>(vd, FlowElement.class));
		
		d_windProfile = initComboBox(
			new MerlinComboBox<WindProfile>(vd, WindProfile.class));
		
		d_startLocationX = initValueField(new MerlinUDF(UnitSystem.LENGTH));
		d_startLocationY = initValueField(new MerlinUDF(UnitSystem.LENGTH));
		d_startLocationZ = initValueField(new MerlinUDF(UnitSystem.LENGTH));
		
		d_endLocationX = initValueField(new MerlinUDF(UnitSystem.LENGTH));
		d_endLocationY = initValueField(new MerlinUDF(UnitSystem.LENGTH));
		d_endLocationZ = initValueField(new MerlinUDF(UnitSystem.LENGTH));
		
		d_elevation = initValueField(new MerlinUDF(UnitSystem.LENGTH));
		
		d_windPressure = initValueField(new MerlinUDF(UnitSystem.PRESSURE));
		d_azimuth = initValueField(new MerlinUDF(UnitSystem.ANGLE));
		
		d_startZone = new HTMLBtn("");
		// The initial arrow means true until updateFromProps sets the stored direction.
		d_direction = new HTMLBtn(RIGHT_ARROW);
		d_endZone = new HTMLBtn("");
		
		d_multiplier = initValueField(new guiDoubleField());
		
		d_constantWindPressure =
			initButton(new guiRadioButton(intl("Constant:")));
		d_variableWindPressure =
			initButton(new guiRadioButton(intl("Variable:")));
		
		d_overwriteColor = initButton(new guiCheckBox(intl("Color:")));
		
		// Clicking flips the arrow and then writes every field back. The order matters because
		// updateToProps reads the direction from the button text, so it must run after
		// formatDirection. For example, with a left arrow, parseDirection gives false, the button
		// gets the right arrow, and true is stored.
		d_direction.addActionListener(e ->
		{
			formatDirection(!parseDirection());
			updateToProps(props());
		});
		
		// Grouping makes the two wind-pressure modes mutually exclusive.
		new guiButtonGroup(new AbstractButton[]{d_constantWindPressure, d_variableWindPressure});
		LinkStatus.link(d_constantWindPressure, new Component[]{d_windPressure});
		LinkStatus.link(d_variableWindPressure, new Component[]{d_windProfile});
		LinkStatus.link(d_overwriteColor, new Component[]{d_color});
		
		d_name.setToolTipText(intl("Name"));
		
		// Azimuth and coordinates are filled from props but never read back in updateToProps, so
		// editing is turned off.
		d_azimuth.setEditable(false);
		
		d_startLocationX.setEditable(false);
		d_startLocationY.setEditable(false);
		d_startLocationZ.setEditable(false);
		
		d_endLocationX.setEditable(false);
		d_endLocationY.setEditable(false);
		d_endLocationZ.setEditable(false);
		
		// Sections must all exist before finalizeSections adds them to the panel.
		buildEditorPanel();
		finalizeSections();
	}
	
	private void buildEditorPanel()
	{
		// 1. Name
		guiPanel sect1 = newSection(d_sections);
		sect1.add(d_name, "width 135px");
		
		// 2. Element data
		guiPanel sect2 = newSection(d_sections);
		guiLabel sect2Title = new guiLabel(intl("Properties"));
		sect2Title.setFont(sect2Title.getFont().deriveFont(Font.BOLD));
		sect2.add(sect2Title, "wrap");
		sect2.add(new guiLabel(intl("Element:")), "aligny center");
		sect2.add(d_flowElement, "wmax 180px, wrap");
		sect2.add(d_overwriteColor, "aligny center");
		sect2.add(d_color, "width 75px");
		
		// 4. Wind pressure
		guiPanel sect4 = newSection(d_sections);
		guiLabel windPressureTitle = new guiLabel(intl("Wind Pressure"));
		windPressureTitle
			.setFont(windPressureTitle.getFont().deriveFont(Font.BOLD));
		sect4.add(windPressureTitle, "wrap");
		
		// Inner panels made with the no-argument newSection stay out of d_sections, so they get no
		// separator and sit nested and indented inside their section.
		guiPanel windPressureSect = newSection();
		windPressureSect.add(d_constantWindPressure);
		windPressureSect.add(d_windPressure, "wrap");
		windPressureSect.add(d_variableWindPressure);
		windPressureSect.add(d_windProfile, "growx");
		
		sect4.add(windPressureSect, "gapbefore 20px");
		
		// 5. Flow direction
		guiPanel sect5 = newSection(d_sections);
		guiLabel flowDirectionTitle = new guiLabel(intl("Flow Direction"));
		flowDirectionTitle
			.setFont(flowDirectionTitle.getFont().deriveFont(Font.BOLD));
		sect5.add(flowDirectionTitle, "wrap");
		
		guiPanel flowDirectionSect = newSection();
		flowDirectionSect.add(new guiLabel(intl("Azimuth:")));
		flowDirectionSect.add(d_azimuth, "wrap");
		
		flowDirectionSect.add(new guiLabel(intl("Zones:")));
		
		guiPanel zonesSect = newSection();
		zonesSect.add(d_startZone);
		zonesSect.add(d_direction);
		zonesSect.add(d_endZone);
		flowDirectionSect.add(zonesSect);
		
		sect5.add(flowDirectionSect, "gapbefore 20px");
		
		// 6. Flow Coordinates
		guiPanel sect6 = newSection(d_sections);
		// The branch is taken once, during construction. In one-point mode only the start fields
		// are laid out, although updateFromProps still sets the end fields.
		if(isOnePoint())
		{
			sect6.add(new guiLabel(intl("X:")));
			sect6.add(d_startLocationX, "wrap");
			
			sect6.add(new guiLabel(intl("Y:")));
			sect6.add(d_startLocationY, "wrap");
			
			sect6.add(new guiLabel(intl("Z:")));
			sect6.add(d_startLocationZ, "wrap");
		} else
		{
			sect6.add(new guiLabel(intl("X1:")));
			sect6.add(d_startLocationX);
			sect6.add(new guiLabel(intl("X2:")));
			sect6.add(d_endLocationX, "wrap");
			
			sect6.add(new guiLabel(intl("Y1:")));
			sect6.add(d_startLocationY);
			sect6.add(new guiLabel(intl("Y2:")));
			sect6.add(d_endLocationY, "wrap");
			
			sect6.add(new guiLabel(intl("Z1:")));
			sect6.add(d_startLocationZ);
			sect6.add(new guiLabel(intl("Z2:")));
			sect6.add(d_endLocationZ, "wrap");
		}
	}
	
	private void formatDirection(boolean dir)
	{
		d_direction.setText(dir ? RIGHT_ARROW : LEFT_ARROW);
	}
	
	/**
	 * Direction is read back from the button text rather than from a separate field.
	 */
	private boolean parseDirection()
	{
		return d_direction.getText().contains(RIGHT_ARROW);
	}
	
	private void finalizeSections()
	{
		// A separator follows every section but the last. With the five sections built here, four
		// separators are added.
		int i = 0;
		for(guiPanel section : d_sections)
		{
			addSection(section);
			if(i < d_sections.size() - 1) addSeparator();
			i++;
		}
	}
	
	private guiPanel newSection()
	{
		// Zero insets keep nested sections from adding padding on top of their parent's.
		return new guiPanel(new MigLayout("insets 0, align center"));
	}
	
	/**
	 * Creates a section and registers it as top-level, so its order of creation is its display
	 * order.
	 */
	private guiPanel newSection(ArrayList<guiPanel> sections)
	{
		guiPanel panel = newSection();
		sections.add(panel);
		return panel;
	}
	
	public boolean isOnePoint()
	{
		return d_mode == FlowPathBuilder.Mode.ONE_POINT;
	}
	
	@Override
	protected void updateFromProps(FlowPathBuilder props)
	{
		// Copies builder values into the widgets without touching the builder.
		d_name.setText(props.get(FlowPath.NAME));
		d_flowElement.setSelectedItem(props.get(FlowPath.FLOW_ELEMENT));
		// The stored value is cast to Boolean before it is passed on.
		d_overwriteColor.setSelected((Boolean) props.get(FlowPath.OVERWRITE_COLOR));
		
		d_color.setColor(props.get(FlowPath.COLOR));
		
		d_constantWindPressure
			.setSelected((Boolean) props.get(FlowPath.CONSTANT_WIND_PRESSURE));
		d_windPressure.setValue((UnitDouble) props.get(FlowPath.WIND_PRESSURE));
		d_windProfile.setSelectedItem(props.get(FlowPath.WIND_PROFILE));
		
		d_azimuth.setValue((UnitDouble) props.get(FlowPath.AZIMUTH));
		
		// Both zones must be non-null, since getName is called on each.
		final ISchematicRoom start = props.get(FlowPath.START_ZONE);
		final ISchematicRoom end = props.get(FlowPath.END_ZONE);
		
		d_startZone.setText(start.getName());
		d_endZone.setText(end.getName());
		
		// Point3d components are taken as metres and wrapped as UnitDouble with SI.METER; for
		// example, x = 2.5 becomes 2.5 m, and the LENGTH field shows it in the active unit system.
		d_startLocationX.setValue(new UnitDouble(
			((Point3d) props.get(FlowPath.START_LOCATION)).x, SI.METER));
		d_startLocationY.setValue(new UnitDouble(
			((Point3d) props.get(FlowPath.START_LOCATION)).y, SI.METER));
		d_startLocationZ.setValue(new UnitDouble(
			((Point3d) props.get(FlowPath.START_LOCATION)).z, SI.METER));
		
		d_endLocationX.setValue(
			new UnitDouble(((Point3d) props.get(FlowPath.END_LOCATION)).x, SI.METER));
		d_endLocationY.setValue(
			new UnitDouble(((Point3d) props.get(FlowPath.END_LOCATION)).y, SI.METER));
		d_endLocationZ.setValue(
			new UnitDouble(((Point3d) props.get(FlowPath.END_LOCATION)).z, SI.METER));
		
		// The stored boolean picks the arrow, so parseDirection returns this same value
		// afterwards.
		formatDirection((Boolean) props.get(FlowPath.DIRECTION));
	}
	
	@Override
	protected void updateToProps(FlowPathBuilder props)
	{
		// Every set below falls between pause and resume, so each call must reach resume. Zones,
		// coordinates and azimuth are not written here.
		props.pause();
		
		props.set(FlowPath.NAME, d_name.getValue());
		props.set(FlowPath.FLOW_ELEMENT, (FlowElement) d_flowElement.getSelectedItem());
		props.set(FlowPath.OVERWRITE_COLOR, d_overwriteColor.isSelected());
		props.set(FlowPath.COLOR, d_color.getColor());
		
		props.set(FlowPath.CONSTANT_WIND_PRESSURE,
			d_constantWindPressure.isSelected());
		props.set(FlowPath.WIND_PRESSURE, (UnitDouble) d_windPressure.getValue());
		props.set(FlowPath.WIND_PROFILE, (WindProfile) d_windProfile.getSelectedItem());
		
		// True when the button shows the right arrow.
		props.set(FlowPath.DIRECTION, parseDirection());
		
		props.resume();
	}
}
