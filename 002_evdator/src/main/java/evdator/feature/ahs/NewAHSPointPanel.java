/*
 * Creation panel for a new AHS zone point. It stacks, separated, a name field, a type and design
 * flow rate section, an AHS selector, a room location picker and a Create button. updateFromProps
 * copies the builder's properties into the widgets and decides whether the location picker is
 * shown. updateToProps writes the widget values back to the builder. The location and the Create
 * button act on the builder through their own callbacks instead of these two methods.
 */
package evdator.feature.ahs;

import java.util.function.BiFunction;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;
import melvotra.util.Pair;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;
import evdator.mv.gui.CreatePanel;
import evdator.mv.gui.RoomLocPanel;
import evdator.unitsystem.UnitSystem;

public class NewAHSPointPanel extends APropEditPanel<AHSPointBuilder> {
	private static final long serialVersionUID = 1L;
	
	// data
	private final guiTextField d_nameFld;
	private final guiLabel d_dFlowRateLbl;
    private final guiPanel d_locPnl;
	private final MerlinUDF d_dFlowRateFld;
	private final guiComboBox<AHSPoint.Types> d_typesCB;
	private guiComboBox<SimpleAHS> d_simpleAHSComboBox; 
	
	public NewAHSPointPanel(EvdatorData vd) {
		// The property keys passed here are the ones handed to the base edit panel: name, design
		// flow rate and type.
		super(AHSPoint.NAME,
			AHSPoint.DESIGN_FLOW_RATE,
			AHSPoint.TYPES);
		
		// Short helper that makes a label with a tooltip, used for the rows below.
		final BiFunction<String, String, guiLabel> lbl =
			(desc, tt) -> guiUtil.lbl(desc, tt);
		
		// fields
		d_nameFld  = initValueField(new guiTextField());
		d_nameFld.setToolTipText(Intl.intl("Name"));

		d_dFlowRateLbl = lbl.apply(
			Intl.intl("Design Flow Rate:"),
			Intl.intl("Enter the design maximum airflow rate for the supply or return."));
		// Uses the same unit and lower bound of 0.0 as the ribbon's flow rate field.
		d_dFlowRateFld = initValueField(new MerlinUDF(
			UnitSystem.DESIGN_FLOW_RATE,
			DoubleVR.above(0.0, true)));
		
		// Unlike the ribbon's combo, there is no null case here, so each entry is assumed to be a
		// real type.
		d_typesCB = initComboBox(guiUtil.newCombo(types -> new Pair<String, String>(
			guiUtil.encodeToHtmlLabel(types.name),
			guiUtil.encodeToHtmlLabel(types.desc)),
			AHSPoint.Types.values()));
		
		// Lists the SimpleAHS systems in the data passed to the constructor.
		d_simpleAHSComboBox = initComboBox(new MerlinComboBox<>(vd, SimpleAHS.class, new SimpleAHS[0]));
		
		// name panel
        guiPanel d_namePnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(d_namePnl);
        gb.addRow(new Object[]{d_nameFld, 0, 1.0});
		
		// location panel
        d_locPnl = new guiPanel();
        gb = new GridBagHelper(d_locPnl);
        
        // The setter gives the builder the clicked room, the surface normal and the point in
        // Geometry.LENGTH_UNIT; the getter wraps the stored LOCATION in that same unit. Rooms are
        // limited by AHSPoint's room filter.
        @SuppressWarnings("unchecked")
		final
        RoomLocPanel<AHSPointBuilder> locPanel =
        	new RoomLocPanel<>(
        		(builder, room, normal, loc) -> builder.setLocation(room, normal, loc.getPoint3dValue(Geometry.LENGTH_UNIT)),
				props -> new UnitPoint3D(props.get(AHSPoint.LOCATION), Geometry.LENGTH_UNIT),
				AHSPoint.getRoomFilter(), AHSPoint.LOCATION);
        gb.addRow(new Object[]{ locPanel });
		
		guiPanel propsPnl = new guiPanel();
		gb = new GridBagHelper(propsPnl);
		gb.rowSpace = 1;
		gb.addRow(new Object[]{
			lbl.apply(Intl.intl("Types:"),
				Intl.intl("Define the type of an AHS Zone Point.")),
				d_typesCB,
				1.0});
		gb.addRow(new Object[]{d_dFlowRateLbl, d_dFlowRateFld, 0, 1.0});
		
		guiPanel ahsPnl = new guiPanel();
		gb = new GridBagHelper(ahsPnl);
		gb.rowSpace = 1;
		gb.addRow(new Object[]{
			lbl.apply(Intl.intl("Air Handling System:"),
				Intl.intl("Define the associated Air Handling System")),
				d_simpleAHSComboBox,
				1.0});

        // create button
        CreatePanel<AHSPointBuilder> createPnl =
        	new CreatePanel<>(Intl.intl("Create"),
        		builder -> builder.isValid(),
				(btn, builder) -> builder.create(btn),
        		AHSPointBuilder.VALID_PROPS

        	);
        
        // add components
        addSection(d_namePnl);
        // Sections are added top to bottom: name, properties, AHS, location, Create.
        addSeparator();
        addSection(propsPnl);
        addSeparator();
        addSection(ahsPnl);
        addSeparator();
        addSection(d_locPnl);
        addSeparator();
        addSection(createPnl);
	}
	
	@Override
	protected void updateFromProps(AHSPointBuilder props) {
		d_nameFld.setText(props.get(AHSPoint.NAME));
		d_typesCB.setSelectedItem(props.get(AHSPoint.TYPES));
		final SimpleAHS system = props.get(AHSPoint.AHS);
		// If the builder's system is not in the combo (for example, none has been chosen yet), the
		// first entry is shown instead.
		if (d_simpleAHSComboBox.contains(system))
			d_simpleAHSComboBox.setSelectedItem(system);
		else
			d_simpleAHSComboBox.setSelectedIndex(0);
		// The property value is cast to UnitDouble for the field.
		d_dFlowRateFld.setValue((UnitDouble) props.get(AHSPoint.DESIGN_FLOW_RATE));
		
        // The location picker is shown only when AHSPoint.requiresLocation says these properties
        // need a location.
        final boolean locVis = AHSPoint.requiresLocation(props);
        d_locPnl.setVisible(locVis);
	}
	
	@Override
	protected void updateToProps(AHSPointBuilder props) {
		props.set(AHSPoint.NAME, d_nameFld.getValue());
		props.set(AHSPoint.TYPES, (AHSPoint.Types) d_typesCB.getSelectedItem());
		// Writes whatever the combo currently shows, so the first entry chosen in updateFromProps
		// is stored once this runs.
		props.set(AHSPoint.AHS, (SimpleAHS) d_simpleAHSComboBox.getSelectedItem());
		props.set(AHSPoint.DESIGN_FLOW_RATE, (UnitDouble) d_dFlowRateFld.getValue());
	}

}
