/*
 * Builds a settings dialog for generating a model from imported geometry, with checkboxes and
 * unit-aware value fields arranged into titled, indented sections. The constructor creates every
 * widget, lays them out through a GridBagHelper, renames the OK button to "Generate" and adds a
 * "Load Defaults" button. load and save both run through processProps, which pairs each widget
 * with its GenerateModelFromBIM property key. That one list drives both copying properties into
 * the widgets and writing widget state back. The occupant widgets are always created and
 * processed, even when their section is not shown.
 */
package evdator.actions.floorextract;

import java.awt.Component;
import java.awt.Window;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.jscience.physics.units.SI;

import melvotra.gui.ComponentGroup2;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

import evdator.Intl;
import evdator.data.ImportType;
import evdator.gui.MerlinValueFields;
import evdator.unitsystem.UnitSystem;

/**
 * Configuration dialog for the Generate Model From BIM action.
 *
 */
public class GenerateModelPropsDlg extends guiDialog {
	private static final long serialVersionUID = 3835847081061528527L;
	
	private final guiCheckBox 		d_nameFromImportedGeom;
	private final ValueField<UnitDouble> d_maxSlope;
	private final ValueField<UnitDouble> d_maxHeadHeight;
	private final ValueField<UnitDouble> d_maxStairRiser;
	private final ValueField<UnitDouble> d_maxStairTreadGap;
	private final guiCheckBox 		d_closeGaps;
	private final ValueField<UnitDouble> d_gapTolerance;
	private final guiCheckBox		d_delSmallRooms;
	private final ValueField<UnitDouble> d_minRoomArea;
	private final guiCheckBox		d_delRoomsInSolids;
	private final guiCheckBox 		d_topsOfSolids;
	private final guiCheckBox		d_extractDoors;
	private final guiCheckBox		d_extractStairs;
	private final ValueField<UnitDouble>		d_minStairWidth;
	private final guiCheckBox		d_generateOccupants;
	private final guiCheckBox		d_generateProfiles;
	
	public GenerateModelPropsDlg( Window parent, boolean showOccSection ) {
		super( parent, Intl.intl( "Generate Settings" ), guiDialog.OK | guiDialog.CANCEL );
		
		// Makes a label with a tooltip; it is reused for the top-level rows and for the inline
		// stair rows that have no label field.
		BiFunction<String, String, guiLabel> lbl = (name, tt) -> {
			guiLabel l = new guiLabel(name);
			l.setToolTipText( tt );
			return l;
		};
		
		d_nameFromImportedGeom = new guiCheckBox( Intl.intl("Use imported names") );
		d_nameFromImportedGeom.setToolTipText( Intl.intl("Sets the names of resulting objects to the names of the imported objects from which they derived.") );
		
		guiLabel slopeLbl = lbl.apply( Intl.intl("Max slope:"), Intl.intl("Maximum traversable slope of 3D geometry.") );
		d_maxSlope = MerlinValueFields.udFld( UnitSystem.ANGLE );
		// The lower bound is given in radians while the field uses the app's angle unit. The final
		// flag of UnitDoubleVR.above varies by field: true here and for the tread gap, gap
		// tolerance and area fields, false for head height, riser and stair width.
		d_maxSlope.setFilter( UnitDoubleVR.above( 0d, SI.RADIAN, true ));
		
		guiLabel headHeightLbl = lbl.apply(Intl.intl("Max head height:"), Intl.intl("Height at which to cut obstructions from the floor."));
		d_maxHeadHeight = MerlinValueFields.udFld( UnitSystem.LENGTH );
		d_maxHeadHeight.setFilter( UnitDoubleVR.above( 0d, SI.METER, false ));
		
		// max riser
		d_maxStairRiser = MerlinValueFields.udFld( UnitSystem.LENGTH );
		d_maxStairRiser.setFilter( UnitDoubleVR.above( 0d, SI.METER, false ));
		
		// max tread gap
		d_maxStairTreadGap = MerlinValueFields.udFld( UnitSystem.LENGTH );
		d_maxStairTreadGap.setFilter( UnitDoubleVR.above( 0d, SI.METER, true ));
		
		d_delRoomsInSolids = new guiCheckBox( Intl.intl("Exclude rooms in solids") );
		d_delRoomsInSolids.setToolTipText( Intl.intl("Whether to exclude rooms from the result that appear to be inside solid objects, such as walls.") );
		
		d_topsOfSolids = new guiCheckBox( Intl.intl("Generate from tops of solids") );
		d_topsOfSolids.setToolTipText( Intl.intl("For solid floor objects, only try to generate rooms from the top faces of the objects.") );
		
		d_closeGaps = new guiCheckBox( Intl.intl("Close gaps smaller than:") );
		d_closeGaps.setToolTipText( Intl.intl("Whether to close gaps between room boundaries that are smaller than the specified value (e.g. area behind a desk).") );
		
		// gap tolerance
		d_gapTolerance = MerlinValueFields.udFld( UnitSystem.LENGTH );
		d_gapTolerance.setFilter( UnitDoubleVR.above( 0d, SI.METER, true ));
		
		d_delSmallRooms = new guiCheckBox( Intl.intl("Exclude rooms with area less than:") );
		d_delSmallRooms.setToolTipText( Intl.intl("Whether to exclude rooms with area less than the specified value.") );
		d_minRoomArea = MerlinValueFields.udFld( UnitSystem.AREA );
		// Area fields are bounded in square metres, built as SI.METER.pow(2).
		d_minRoomArea.setFilter( UnitDoubleVR.above( 0d, SI.METER.pow(2), true ));
		
		d_extractStairs = new guiCheckBox( Intl.intl("Generate stairs") );
		// Swing renders a tooltip as HTML when its text starts with "<html>", which is what lets
		// the <b> tags show as bold. The import type's name fills the %s.
		d_extractStairs.setToolTipText(
			 String.format("<html>" + Intl.intl("Whether to generate Evdator stairs from imported objects with <b>Import Type</b>, %s."), ImportType.STAIR.name) 
		);
		
		d_extractDoors = new guiCheckBox( Intl.intl("Generate doors") );
		d_extractDoors.setToolTipText(
			 "<html>" + String.format(
				Intl.intl("Whether to generate Evdator doors from imported objects with <b>Import Type</b>, %s."), 
				ImportType.DOOR.name 
			 )
		);
		
		// min stair width
		d_minStairWidth = MerlinValueFields.udFld( UnitSystem.LENGTH );
		d_minStairWidth.setFilter( UnitDoubleVR.above( 0d, SI.METER, false ));
		
		d_generateOccupants = new guiCheckBox( Intl.intl("Generate occupants") );
		d_generateOccupants.setToolTipText(
			 "<html>" + String.format(
				Intl.intl("Whether to generate occupants from properties of imported objects with <b>Import Type</b>, %s."), 
				ImportType.ROOM.name
			 )
		);
		
		d_generateProfiles = new guiCheckBox( Intl.intl("Generate profiles") );
		d_generateProfiles.setToolTipText(
			"<html>" + String.format(
				Intl.intl("Whether to generate profiles defined by imported objects with <b>Import Type</b>, %s."),
				ImportType.BUILDING.name
			)
		);
		
		JButton defaultsBtn = new JButton( Intl.intl("Load Defaults") );
		
		// Rows are added in display order. indent and unindent must stay paired so that later
		// sections start at the right depth.
		GridBagHelper gb = new GridBagHelper( getDialogPane() );
		gb.addTitle( Intl.intl("Walking Surface") );
		gb.indent();
			gb.addRow( slopeLbl, d_maxSlope, 0 );
			gb.addRow( headHeightLbl, d_maxHeadHeight, 0 );
			gb.addRow( d_topsOfSolids, 0 );
			gb.addRow( d_delRoomsInSolids, 0 );
			gb.addRow( d_closeGaps, d_gapTolerance, 0 );
			gb.addRow( d_delSmallRooms, d_minRoomArea, 0 );
		gb.unindent();
		
		gb.addTitle( Intl.intl("Components") );
		gb.indent();
			gb.addRow( d_nameFromImportedGeom, 0 );
			gb.addRow( d_extractDoors, 0 );
			gb.addRow( d_extractStairs, 0 );
			gb.indent();
				// The three stair rows are gathered into a group so they can be linked to the
				// stairs checkbox as one unit.
				gb.beginGroup( "stair" );
					gb.addRow( lbl.apply(Intl.intl("Max vertical step distance:"), Intl.intl("The maximum distance between one step and the next above or below.")), d_maxStairRiser );
					gb.addRow( lbl.apply(Intl.intl("Max horizontal step distance:"), Intl.intl("The maximum horizontal distance between the end of one step and the beginning of another.")), d_maxStairTreadGap );
					gb.addRow( lbl.apply(Intl.intl("Min stair width:"), Intl.intl("The minimum width of resulting stairs.")), d_minStairWidth );
				ComponentGroup2<Component> stairGroup = gb.endGroup();
			gb.unindent();
		gb.unindent();
		
		// Only the layout depends on this flag. The occupant checkboxes still exist and
		// processProps still loads and saves them, so their values round-trip even when hidden.
		if( showOccSection ) {
			gb.addTitle( Intl.intl("Occupants") );
			gb.indent();
				gb.addRow( d_generateOccupants );
				gb.addRow( d_generateProfiles );
			gb.unindent();
		}
		
		// Called once, after the last row has been added.
		gb.finalizeRows();
		
		// logic
		defaultsBtn.addActionListener( e -> {
			// An empty PropertySet holds no values, so each widget takes whatever that set returns
			// for a key it has no value for.
			load( new PropertySet() ); // load defaults
		});
		
		// Clearing the preferred size makes getPreferredSize recompute it for the new text. That
		// result is then pinned so the button keeps its width.
		JButton ok = getButton( guiDialog.OK );
		ok.setText( Intl.intl("Generate") );
		ok.setPreferredSize( null ); // resize due to new label
		ok.setPreferredSize( ok.getPreferredSize() );
		
		// The defaults button is placed first, ahead of the original OK and CANCEL buttons.
		setButtons(
			defaultsBtn,
			ok,
			getButton( guiDialog.CANCEL )
		);
		
		// Ties each checkbox to the field or group it governs. The stair group comes from endGroup
		// above.
		guiUtil.link( d_closeGaps, d_gapTolerance );
		guiUtil.link( d_delSmallRooms, d_minRoomArea );
		guiUtil.link( d_extractStairs, stairGroup );
	}
	
	/**
	 * Copies each Boolean property into its checkbox and each UnitDouble property into its value
	 * field, in the order processProps lists them.
	 */
	public void load( IPropertySet props ) {
		processProps(
			(prop, cb) -> cb.setSelected( props.get(prop) ),
			(prop, fld) -> fld.setValue( props.get(prop) )
		);
	}
	
	/**
	 * Mirror of load: writes each checkbox's selection and each field's current value into the
	 * given set under the same keys.
	 */
	public void save( IPropertySet props ) {
		processProps( 
			(prop, cb) -> props.set(prop, cb.isSelected()),
			(prop, fld) -> props.set(prop, fld.getValue())
		);
	}
	
	/**
	 * Maps each widget to its property key. A new setting needs a widget, a layout row and one
	 * line here; load and save then pick it up with no further change.
	 */
	private void processProps(
		BiConsumer<IPropertySet.Prop<Boolean>, guiCheckBox> b,
		BiConsumer<IPropertySet.Prop<UnitDouble>, ValueField<UnitDouble>> ud
	) {
		b.accept( GenerateModelFromBIM.NAME_FROM_IMPORTED_GEOM, d_nameFromImportedGeom );
		ud.accept( GenerateModelFromBIM.MAX_SLOPE, d_maxSlope );
		ud.accept( GenerateModelFromBIM.HEAD_HEIGHT, d_maxHeadHeight );
		b.accept( GenerateModelFromBIM.EXTRACT_ONLY_TOPS_OF_SOLIDS, d_topsOfSolids );
		b.accept( GenerateModelFromBIM.DEL_ROOMS_IN_SOLIDS, d_delRoomsInSolids );
		b.accept( GenerateModelFromBIM.CLOSE_GAPS, d_closeGaps );
		ud.accept( GenerateModelFromBIM.CLOSE_GAP_TOLERANCE, d_gapTolerance );
		b.accept( GenerateModelFromBIM.DEL_SMALL_ROOMS, d_delSmallRooms );
		ud.accept( GenerateModelFromBIM.MIN_ROOM_AREA, d_minRoomArea );
		b.accept( GenerateModelFromBIM.EXTRACT_DOORS, d_extractDoors );
		b.accept( GenerateModelFromBIM.EXTRACT_STAIRS, d_extractStairs );
		ud.accept( GenerateModelFromBIM.MAX_STAIR_RISER, d_maxStairRiser );
		ud.accept( GenerateModelFromBIM.MAX_STAIR_TREAD_GAP, d_maxStairTreadGap );
		// The min stair width field is stored under MIN_COMP_WIDTH.
		ud.accept( GenerateModelFromBIM.MIN_COMP_WIDTH, d_minStairWidth );
		b.accept( GenerateModelFromBIM.GENERATE_OCCUPANTS, d_generateOccupants );
		b.accept( GenerateModelFromBIM.GENERATE_PROFILES, d_generateProfiles );
	}

}
