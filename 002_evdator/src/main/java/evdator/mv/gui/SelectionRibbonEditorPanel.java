package evdator.mv.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.HTMLBtn;
import melvotra.gui.IListenerStripper;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.GroupedSequence;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.TriConsumer;
import melvotra.util.theUtil;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.CompElementActions.DefProp;
import evdator.actions.CompElementActions.IObjectProp;
import evdator.actions.CreateElevator;
import evdator.actions.NewGroup;
import evdator.actions.SetActiveFloor;
import evdator.actions.SetWorkingGroup;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.floorextract.GenerateModelFromBIM;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.IOpacity;
import evdator.data.IRestorable;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.data.MerlinSelectionModel;
import evdator.data.NamedMerlinObj;
import evdator.data.Opacity;
import evdator.data.EvdatorData;
import evdator.data.camera.Camera;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.elevators.Elevator;
import evdator.data.schematics.elevators.Elevator.LevelData;
import evdator.data.schematics.elevators.ITimingModel;
import evdator.data.schematics.geom.ISchematicConnector;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicCorridor;
import evdator.data.schematics.geom.SchematicCorridor.DoorInfo;
import evdator.data.schematics.geom.SchematicDoor;
import evdator.data.schematics.geom.SchematicDoorDir;
import evdator.data.schematics.geom.SchematicStair;
import evdator.feature.ahs.AHSPoint;
import evdator.feature.comps.INameRibbonPropProvider;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.results.DataNode;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.gui.BasicFloorComboBox;
import evdator.gui.ElevatorLevelDlg;
import evdator.gui.MaterialBtn;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.NewElevatorDlg.TimingPnl;
import evdator.gui.NodeComboBox;
import evdator.gui.NodeComboModel;
import evdator.gui.PriorityChooser;
import evdator.gui.guiUtil;
import evdator.gui.value.DiscreteVarEditor;
import evdator.gui.value.IVariantEditor;
import evdator.mv.gui.PropConnections.ASinglePropConnection;
import evdator.mv.gui.PropConnections.BoolPropConnection;
import evdator.mv.gui.PropConnections.ColorConn;
import evdator.mv.gui.PropConnections.ComboPropConn;
import evdator.mv.gui.PropConnections.DToUDProp;
import evdator.mv.gui.PropConnections.DoublePropConn;
import evdator.mv.gui.PropConnections.IPropConnection;
import evdator.mv.gui.PropConnections.MaterialConn;
import evdator.mv.gui.PropConnections.NamePropConnection;
import evdator.mv.gui.PropConnections.TextPropConnection;
import evdator.mv.gui.PropConnections.UDPropConnection;
import evdator.mv.gui.PropConnections.VariantProp;
import evdator.mv.gui.PropConnections.VisPropConnection;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinUtil;

/**
 * Editor panel for selections of geometry elements.
 *
 */
public final class SelectionRibbonEditorPanel extends SelectionEditorPanel<ISelectionRibbon>
{
	static final long serialVersionUID=1l;

	/*
	 * Locals
	 */
	
	// Panels that are added as needed
	private final EditorPanel d_floorSect;
	private final EditorPanel d_roomInfoSect;
	private final EditorPanel d_doorSect1;
	private final EditorPanel d_corrSect;
	private final EditorPanel d_stairSect;
	private final EditorPanel d_rampSect;
	private final EditorPanel d_extraCorrInfoSect1;
	private final EditorPanel d_extraCorrInfoSect2;
	private final EditorPanel d_elevatorPropSect;
	private final EditorPanel d_elevatorLevelSect;
	private final EditorPanel d_elevatorExtraSect;
	private final BoundsSect d_boundsSect;
	private final EditorPanel d_cameraControlSect;
	private final EditorPanel d_cameraOrientSect;
	private final EditorPanel d_cameraLimitsSect;
	private final EditorPanel d_sceneGeomSect;
	
	// Panels shown when nothing is selected
	private final NewCompGroupPnl d_newCompGroupPnl;
	private final FloorSortPnl d_floorSortPnl;
	private final ActiveFloorPnl d_activeFloorPnl;
	
	// Model generation panels
	private final EditorPanel d_generateModelFromBIM;
	private final EditorPanel d_generateModelFromBIMSel;
	
	/**
	 * Constructs the editor panel.
	 * @param vd data to assume as current
	 */
	public SelectionRibbonEditorPanel(EvdatorData vd)
	{
		// Initialize member panels (note that order here is irrelevant to order in the panel)
		super(vd,()->EvdatorApp.getApp().getComponents(ISelectionRibbon.class));
			
		d_newCompGroupPnl=new NewCompGroupPnl(vd);
		d_floorSortPnl=new FloorSortPnl(vd);
		d_activeFloorPnl=new ActiveFloorPnl(vd);
		
		d_generateModelFromBIM=new GenerateModelSect(true);
		d_generateModelFromBIMSel=new GenerateModelSect(false);
		d_floorSect=new FloorSect();
		d_roomInfoSect=new RoomInfoSect();
		d_doorSect1=new DoorSect1();
		d_corrSect=new CorridorSect();
		d_extraCorrInfoSect1=new CorridorExtraPnl1();
		d_extraCorrInfoSect2=new CorridorExtraPnl2();
		d_stairSect=new StairSect();
		d_rampSect=new RampSect();
		d_boundsSect=new BoundsSect();
		d_cameraControlSect=new CameraControlSect();
		d_cameraOrientSect=new CameraOrientSect();
		d_cameraLimitsSect=new CameraLimitsSect();
		d_sceneGeomSect=new SceneGeomPnl();
		d_elevatorPropSect=new ElevatorDataPnl();
		d_elevatorLevelSect=new ElevatorLevelPnl();
		d_elevatorExtraSect=new ElevatorExtraPnl();
		
		// Create the GUI and add the elements to it
		updatePanels();
		updateLayout();
	}
	
	/*
	 * Helper methods
	 */
	
	private final static guiLabel s_dmyLbl=new guiLabel("blah");
	
	/**
	 * This gives a component the height of a plain label, less 2 pixels, and keeps its preferred
	 * width.
	 */
	private static void adjustHeight(JComponent comp)
	{
		comp.setPreferredSize(new Dimension(comp.getPreferredSize().width,(s_dmyLbl.getPreferredSize().height-2)));
	}
	
	/*
	 * Overridden methods
	 */
	
	/* (non-Javadoc)
	 * @see evdator.mv.gui.SelectionEditorPanel#getActivePanels(java.util.Set)
	 */
	@Override
	protected List<EditorPanel> getActivePanels(Set<ICompElement> scs)
	{
		// Build the list of active panels
		List<EditorPanel> activePanels=new ArrayList<EditorPanel>();

		// Work out which editors are appropriate for this arrangement of selected components
		MerlinSelectionModel sel=d_md.selection;
		// An empty selection gets only the level and group tools, and the selection-specific
		// panels below are skipped.
		if(scs.isEmpty())
		{
			// Add the level creation/sorting panel
			activePanels.add(d_floorSortPnl);
			
			// If nothing is selected, prompt to add a new group
			activePanels.add(d_newCompGroupPnl);
			activePanels.add(d_activeFloorPnl);
			activePanels.add(d_generateModelFromBIM);
			return activePanels;
		}
		else
		{
			// Add the Name: property panel or similar
			boolean hasSpecialNamePanel=false;
			// propTypes decides most of the panels below. propTypesUnion is used only where the
			// presence of the property on some of the selection is enough, as for material and the
			// elevator panels.
			Set<Object> propTypes=Composite.getPropTypes(2,scs);
			Set<Object> propTypesUnion=Composite.getPropTypes(0,scs);
			GridBagHelper propgb=new GridBagHelper(new EditorPanel());
			propgb.rowSpace=1;		// just a little space
			
			// Collect all of the name-ribbon prop adders and sort them by priority.
			GroupedSequence nameRoot=new GroupedSequence("nameRoot",0,null);
			if(shouldAddNameProp(propTypes,propTypesUnion))
			{
				// The name is editable only if all selected objects can be renamed
				nameRoot.add(0,(INameRibbonPropProvider.INameRibbonPropAdder)(panel,rowPropgb)->addNameProp(panel,rowPropgb,scs.stream()
						.allMatch(obj->EntryPointFactory.get(obj).tvEntryPoint.canRename(d_md,obj))));
			}
			if(shouldAddVisibilityProp(propTypes,propTypesUnion))
				nameRoot.add(50,(INameRibbonPropProvider.INameRibbonPropAdder)SelectionRibbonEditorPanel::addVisibilityProp);
			// Providers add to the same sequence, so their rows share the name panels and the
			// three-row limit.
			for(INameRibbonPropProvider provider:EvdatorApp.getApp().getComponents(INameRibbonPropProvider.class))
				if(provider.isEnabled(propTypes,propTypesUnion))
					provider.addPropAdders(nameRoot);
			
			// Process the sequence, adding the panels
			GridBagHelper[] namePropgb={propgb};
			nameRoot.traverse(seq->{
				Object data=seq.current.data;
				if(data instanceof INameRibbonPropProvider.INameRibbonPropAdder)
				{
					// Batch together the common types of props
					GridBagHelper rowPropgb=namePropgb[0]=prepareNewPropRow(namePropgb[0],activePanels,1);
					EditorPanel panel=(EditorPanel)rowPropgb.getPanel();
					((INameRibbonPropProvider.INameRibbonPropAdder)data).add(panel,rowPropgb);
				}
			});
			// Later steps continue on whichever helper the traversal left current, which may be a
			// newer panel than the one created above.
			propgb=namePropgb[0];
			
			// Determine the number of rows to add
			int colorCount=0;
			// Material, colour and opacity are counted first so that they are placed together in
			// one panel rather than split across two. Material is shown when every object has it,
			// or when every object has colour and at least one has material.
			if(testMaterialProp(propTypes,propTypesUnion))
				colorCount++;
			if(testColorProp(propTypes))
				colorCount++;
			if(testOpacityProp(propTypes))
				colorCount++;
			
			// Batch together the common types of props
			propgb=prepareNewPropRow(propgb,activePanels,colorCount);
			
			// Add the material, color and opacity props
			addMaterialProp(propTypes,propTypesUnion,propgb);
			addColorProp(propTypes,propgb,sel);
			addOpacityProp(propTypes,propgb);
			
			// Add the row to the active panels list
			finalizePropPnl(propgb,activePanels);
			
			// Load custom ribbon editors (if any)
			activePanels.addAll(loadEditorsFromRibbons(propTypes,propTypesUnion));
			
			// Contextual Entity Panels
			if(propTypes.contains(ISchematicRoom.AREA))
			{
				// Populate the room info panel
				activePanels.add(d_roomInfoSect);
			}
			
			// Component bounds panel, shown if any geometry source is selected
			Iterator<ICompElement> scis=scs.iterator();
			while(scis.hasNext())
				if(scis.next() instanceof IMerlinGeomSrc)
				{
					// The bounds panel is added once if any selected object is a geometry source.
					// The checks further down may remove it again, so they must keep coming after
					// this.
					activePanels.add(d_boundsSect);
					break;
				}
			
			// Floor panel
			if(propTypes.contains(Floor.WORKING_Z)&&propTypes.contains(Floor.ZMIN_FILTER)&&propTypes.contains(Floor.ZMAX_FILTER))
			{
				activePanels.add(d_floorSect);
			}
			
			// Door panel(s)
			if(propTypes.contains(SchematicDoor.WIDTH))
			{
				activePanels.add(d_doorSect1);
			}
			
			// Other data sources
			if(propTypes.contains(SchematicStair.TREAD_RISE)&&propTypes.contains(SchematicStair.TREAD_RUN))
			{
				activePanels.add(d_stairSect);
			}
			// Stairs also carry a slope, so the ramp panel appears only when there is no tread
			// rise.
			if(propTypes.contains(SchematicCorridor.SLOPE)&&!propTypes.contains(SchematicStair.TREAD_RISE))
			{
				activePanels.add(d_rampSect);
			}
			
			// Test for some of the panels we want to remove
			if(filter(scs,FlowPath.class).size()>0)
			{
				// The bounds panel is dropped whenever the selection contains flow paths, AHS
				// points or visual leaves, even alongside other geometry.
				activePanels.remove(d_boundsSect);
			}
			if(filter(scs,AHSPoint.class).size()>0)
			{
				activePanels.remove(d_boundsSect);
			}
			if(filter(scs,DataNode.VisLeaf.class).size()>0)
			{
				activePanels.remove(d_boundsSect);
			}
			
			// Corridor panel
			if(propTypes.contains(SchematicCorridor.BOTTOM_DOOR)&&propTypes.contains(SchematicCorridor.TOP_DOOR)&&
					propTypes.contains(SchematicCorridor.LENGTH)&&propTypes.contains(SchematicCorridor.WIDTH))
			{
				// Corridors replace the bounds panel. Their bounds remain available through the
				// "Additional Info" dialog in d_extraCorrInfoSect2.
				activePanels.remove(d_boundsSect);
				activePanels.add(d_corrSect);
				activePanels.add(d_extraCorrInfoSect1);
				activePanels.add(d_extraCorrInfoSect2);
			}
			
			// Elevator panels
			if(propTypesUnion.contains(Elevator.PROP_OPEN_DELAY))
			{
				// The elevator panels test the union, so a mixed selection that contains any
				// elevator shows them. ElevatorPnl then binds only the elevators found.
				activePanels.add(d_elevatorPropSect);
			}
			if(propTypesUnion.contains(Elevator.PROP_DISCHARGE_FLOOR))
			{
				activePanels.add(d_elevatorLevelSect);
				activePanels.add(d_elevatorExtraSect);
			}
			
			// Camera panels
			if(EvdatorApp.isFP()&&propTypes.contains(Camera.PROP_SECURITY))
			{
				// Add the panels
				activePanels.add(d_cameraControlSect);	// control
				// The camera sections appear only in FP mode and only when every selected object
				// has the security property.
				activePanels.add(d_cameraOrientSect);	// orientation
				activePanels.add(d_cameraLimitsSect);	// limits
			}
			
			// Imported geometry objects
			if(propTypes.contains(ImportedGeom.PROP_OBJECT_TYPE)&&propTypes.contains(ImportedGeom.PROP_IMPORTED_TYPE))
			{
				activePanels.add(d_sceneGeomSect);
				activePanels.add(d_generateModelFromBIMSel);
			}
			
			// Return the active panels
			return activePanels;
		}
	}

	/* (non-Javadoc)
	 * @see evdator.mv.gui.SelectionEditorPanel#updateLayout()
	 */
	@Override
	protected void updateLayout()
	{
		// The layout is rebuilt later on the event thread from whatever d_activePanels holds when
		// the task runs. Every panel, the first included, is preceded by a separator.
		EventQueue.invokeLater(()->{
			
				// Go through and re-add each panel once again
				removeAll();
				for(EditorPanel panel:d_activePanels)
				{
					// Add the divider
					addSeparator();
					addSection(panel);
				}
				// This refreshes the look of the newly added child components along with the
				// panel.
				SwingUtilities.updateComponentTreeUI(SelectionRibbonEditorPanel.this);
		});
	}
	
	/*
	 * Name tab methods
	 */
	
	/**
	 * Check to see if the name panel should be added.
	 */
	private static boolean shouldAddNameProp(Set<Object> shared,Set<Object> unshared)
	{
		return shared.contains(NamedMerlinObj.NAME);
	}
	
	/**
	 * Adds the Name: property field to the specified GridBagHelper.
	 * @param panel EditorPanel to hold the prop
	 * @param propgb GridBagHelper object to use to position the compoenent
	 * @param editable <code>true</code> if the name is editable and <code>false</code> if not
	 */
	private static void addNameProp(EditorPanel panel,GridBagHelper propgb,boolean editable)
	{
		// Add the name field
		guiTextField fldName=new guiTextField();
		Dimension d=fldName.getPreferredSize();
		// The name field is made 1.5 times its default width, for example 100 px becomes 150 px.
		fldName.setPreferredSize(new Dimension((int)(1.5*d.width),d.height));
		fldName.setEditable(editable);
		panel.addConnection(new NamePropConnection(fldName));
		propgb.addRow(new Object[] {Intl.intl("Name:"),fldName,0,1.});
	}
	
	/**
	 * Checks to see if the visibility panel should be added.
	 */
	public static boolean shouldAddVisibilityProp(Set<Object> shared,Set<Object> unshared)
	{
		return shared.contains(EvdatorData.VISIBILITY);
	}
	
	/**
	 * Adds the visibility property panel to the specified GridBagHelper.
	 * @param panel EditorPanel to hold the prop
	 * @param propgb GridBagHelper object to use to position the compoenent
	 */
	private static void addVisibilityProp(EditorPanel panel,GridBagHelper propgb)
	{
		// Create the visibility checkbox
		guiMultiStateCheckBox ckVisible=new guiMultiStateCheckBox(Intl.intl("Visible"));
		panel.addConnection(new VisPropConnection(ckVisible));
		propgb.addRow(new Object[] {ckVisible,0});
	}

	/**
	 * If necessary, adds a new panels and sets the component up inside of it.
	 * @param gb currently-active property panel
	 * @param panels list of panels that have been generated so far 
	 * @param rowsToAdd number of rows that will be added to this panel
	 * @return the GridBagHelper object that should be used/populated next
	 */
	private static GridBagHelper prepareNewPropRow(GridBagHelper gb,List<EditorPanel> panels,int rowsToAdd)
	{
		// If the new rows would make the current property panel exceed three rows, create a new property panel
		if(gb.getCurrentRow()+rowsToAdd>3)
		{
			// Add the panel to the editor panels list
			panels.add((EditorPanel)gb.getPanel());
			
			// Create the new panel
			EditorPanel panel=new EditorPanel();
			// The current panel already went into the list, so rows continue in a fresh panel. For
			// example, a panel holding name and visibility (2 rows) that is asked for 3 colour
			// rows gives 2+3 = 5 > 3, so those 3 rows start a new panel. No property panel ever
			// exceeds three rows when rowsToAdd is 3 or less.
			gb=new GridBagHelper(panel);
			gb.rowSpace=1;
		}
		
		// Return the panel
		return gb;
	}
	
	/**
	 * Cleans up the property panel by adding the specified panel to the active panels list if necessary.
	 * @param gb currently-active property tab
	 * @param panels list of panels that have been generated so far 
	 */
	private static void finalizePropPnl(GridBagHelper gb,List<EditorPanel> panels)
	{
		// If there are rows in the currently-active panel, add it to the list
		if(gb.getCurrentRow()>0)
		{
			panels.add((EditorPanel)gb.getPanel());
		}
	}
	
	/**
	 * Tests to see if the material property panel should be added to this property row.
	 * @param propTypes set of property types found on all selected objects
	 * @param propTypesUnion set of all property types found in the selection
	 * @return <code>true</code> if the material should be displayed inline (either on its own or with another prop) or
	 * <code>false</code> otherwise
	 */
	private static boolean testMaterialProp(Set<Object> propTypes,Set<Object> propTypesUnion)
	{
		// If Material is present or it's not present but color is it's safe to add it elsewhere
		return propTypes.contains(EvdatorData.MATERIAL)||
				testColorProp(propTypes)&&propTypesUnion.contains(EvdatorData.MATERIAL);
	}
	
	/**
	 * Adds the material property panel if necessary.
	 * @param propTypes set of property types found on all selected objects
	 * @param propTypesUnion set of all property types found in the selection
	 * @param propgb GridBagHelper in which to place it
	 */
	private static void addMaterialProp(Set<Object> propTypes,Set<Object> propTypesUnion,GridBagHelper propgb)
	{
		if(testMaterialProp(propTypes,propTypesUnion))
		{
			// Populate the material editor panel
			MaterialBtn btn=new MaterialBtn(true);
			((EditorPanel)propgb.getPanel()).addConnection(new MaterialConn(btn));
			propgb.addRow(new Object[] {Intl.intl("Material:"),btn,Double.valueOf(1.),0});
		}
	}
	
	/**
	 * Tests to see if the color property panel should be added to this property row.  If color is found
	 * on all selected objects, it's certainly possible to do.
	 * @param propTypes set of property types found on all selected objects
	 * @return <code>true</code> if the color should be displayed inline (either on its own or with another prop) or
	 * <code>false</code> otherwise
	 */
	private static boolean testColorProp(Set<Object> propTypes)
	{
		// The color panel can be inlined if color is present on all selected objects
		return propTypes.contains(EvdatorData.COLOR);
	}
	
	/**
	 * Adds the color property panel if necessary.
	 * @param propTypes set of property types found on all selected objects
	 * @param propgb GridBagHelper in which to place it
	 * @param sel the selection model
	 */
	private static void addColorProp(Set<Object> propTypes,GridBagHelper propgb,MerlinSelectionModel sel)
	{
		if(testColorProp(propTypes))
		{
			// Create the color button and hook it up
			ColorButton cb=newColorButton();
			((EditorPanel)propgb.getPanel()).addConnection(new ColorConn(cb));
			
			// Create checkbox (optional)
			JComponent lblComp;
			// The colour checkbox appears only when no imported geometry is in the selection,
			// nested objects included. Otherwise a plain label is shown and the colour cannot be
			// cleared from here.
			if(sel.isDeepEmpty(ImportedGeom.class))
			{
				guiMultiStateCheckBox colorCB=new guiMultiStateCheckBox(Intl.intl("Color:"));
				LinkStatus.link(colorCB,cb);
				((EditorPanel)propgb.getPanel()).addConnection(new BoolPropConnection(new ColorDefProp(),colorCB));
				lblComp=colorCB;
			}
			else
			{
				lblComp=new guiLabel(Intl.intl("Color:"));
			}
			
			// Add the row
			propgb.addRow(new Object[] {lblComp,cb,Double.valueOf(1.),0});
		}
	}
	
	/**
	 * Tests to see if the opacity property panel should be added to this property row.  If opacity is found on all
	 * selected objects, then it can be displayed inline.
	 * @param propTypes set of property types found on all selected objects
	 * @return <code>true</code> if opacity should be displayed inline (either on its own or with another prop) or
	 * <code>false</code> otherwise
	 */
	private static boolean testOpacityProp(Set<Object> propTypes)
	{
		return propTypes.contains(EvdatorData.OPACITY);
	}
	
	/**
	 * Adds the opacity property panel if necessary.
	 * @param propTypes set of property types found on all selected objects
	 * @param propgb GridBagHelper in which to place it
	 */
	private static void addOpacityProp(Set<Object> propTypes,GridBagHelper propgb)
	{
		if(testOpacityProp(propTypes))
		{
			// Create the opacity panel and add it to the grid bag helper
			MerlinUDF opacityFld=new MerlinUDF(NonSI.PERCENT);
			((EditorPanel)propgb.getPanel()).addConnection(new OpacityConn(opacityFld));
			propgb.addRow(new Object[] {Intl.intl("Opacity:"),opacityFld,Double.valueOf(1.)});
		}
	}
	
	/**
	 * Connection that correctly handles transferring the opacity to and from the opacity control.
	 */
	private static class OpacityConn extends UDPropConnection
	{
		public OpacityConn(guiUnitDoubleField fld)
		{
			super(new OpacityUDProp(),fld);
			fld.setEmptyAllowed(true);
			// The range allows 0 to 100 %, with both ends enabled by the two true flags. Empty is
			// allowed so that a selection with differing opacities can show a blank field.
			fld.setValueRange(UnitDoubleVR.between(0.,100.,NonSI.PERCENT,true,true));
			fld.setColumns(5);
		}
		
		// Performs the transfer to/from IOpacity to UnitDouble
		private static class OpacityUDProp implements IObjectProp<ICompElement,UnitDouble>
		{
			private final IObjectProp<ICompElement,IOpacity> d_opacity=new DefProp<ICompElement,IOpacity>(EvdatorData.OPACITY);
			
			@Override
			public Object get(EvdatorData md,Collection<? extends ICompElement> objs)
			{
				Object val=d_opacity.get(md,objs);
				if(!(val instanceof IOpacity))
					return val;
				
				// Need to convert opacity to the proper form
				Double cval=Double.valueOf((double)((IOpacity)val).getValue());
				// The IOpacity value from 0 to 1 is shown as a whole percent, for example 0.456
				// becomes 46 %. Anything that is not an IOpacity, such as a value that differs
				// across the selection, is passed through unchanged.
				return new UnitDouble(Math.round(cval.doubleValue()*100.),NonSI.PERCENT);
			}
			
			@Override
			public void set(EvdatorData md,Collection<? extends ICompElement> objs,UnitDouble newVal)
			{
				// Need to convert opacity to the proper form
				UnitDouble udval=newVal;
				// This converts back from percent to a fraction, for example 46 % becomes 0.46f.
				// Since get() rounds, a fractional percent set here shows rounded the next time it
				// is read.
				IOpacity opacityVal=new Opacity((float)(udval.getValue(NonSI.PERCENT)*.01));
				d_opacity.set(md,objs,opacityVal);
			}
		}
	}
	
	/**
	 * Implements a mechanism for setting a color to the default color or none.
	 */
	private static class ColorDefProp extends DefProp<ICompElement,Boolean>
	{
		/**
		 * Constructs the property.
		 */
		public ColorDefProp()
		{
			super(EvdatorData.COLOR);
		}

		@Override
		protected Object get(EvdatorData md,Object prop,ICompElement obj)
		{
			// Get the color value
			Object val=obj.getProperty(prop);
			// A null colour shows as unchecked and any Color as checked. Other values, such as one
			// that differs across the selection, are passed through unchanged for the multi-state
			// box.
			if(val==null)
				return Boolean.FALSE;
			else if(val instanceof Color)
				return Boolean.TRUE;
			else
				return val;		// something else?
		}
		
		@Override
		protected void set(EvdatorData md,Object prop,ICompElement obj,Boolean newVal)
		{
			// Set the new color value
			Color newColor=getNewColor(md,prop,obj,newVal);
			obj.setProperty(prop,newColor);
		}
		
		private Color getNewColor(EvdatorData md,Object prop,ICompElement obj,Boolean newVal)
		{
			// Unchecking clears the colour to null. Checking always sets white, whatever colour
			// was there before.
			if(!newVal.booleanValue())
				return null;
			return Color.WHITE;
		}
	}
	
	/**
	 * Creates a new ColorButton and populates the text.
	 */
	private static ColorButton newColorButton()
	{
		ColorButton cb=new ColorButton(1);
		cb.setText(Intl.intl("<multiple>"));
		Insets margin=cb.getMargin();
		cb.setMargin(new Insets(margin.top,3,margin.bottom,3));
		return cb;
	}
	
	/*
	 * Subpanels referenced by geometry panel
	 */
	
	// Horizontal panel
	private static class FloorSect extends EditorPanel
	{
		private static final long serialVersionUID = 5269600870831455532L;

		public FloorSect()
		{
			// Create the controls
			MerlinUDF workingZFld=new MerlinUDF(UnitSystem.LENGTH);
			MerlinUDF heightFld=new MerlinUDF(UnitSystem.LENGTH);
			// The value Floor.CURR_FLOOR is shown as the localised CURR_LEVEL text.
			MerlinUDF zminFld=new MerlinUDF(UnitSystem.LENGTH);zminFld.aliasValue(Floor.CURR_FLOOR,new String[] {Intl.intl("CURR_LEVEL"),""});
			// The value Floor.NEXT_FLOOR is shown as the localised NEXT_LEVEL text.
			MerlinUDF zmaxFld=new MerlinUDF(UnitSystem.LENGTH);zmaxFld.aliasValue(Floor.NEXT_FLOOR,new String[] {Intl.intl("NEXT_LEVEL"),""});
			
			// Create the connections
			addConnection(new UDPropConnection(new DefProp<ICompElement,UnitDouble>(Floor.WORKING_Z),workingZFld));
			addConnection(new UDPropConnection(new DefProp<ICompElement,UnitDouble>(Floor.HEIGHT),heightFld));
			addConnection(new UDPropConnection(new DefProp<ICompElement,UnitDouble>(Floor.ZMIN_FILTER),zminFld));
			addConnection(new UDPropConnection(new DefProp<ICompElement,UnitDouble>(Floor.ZMAX_FILTER),zmaxFld));
			
			// Create the layout
			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=3;
			gb.addRow(new Object[] {Intl.intl("Working Z:"),workingZFld,Double.valueOf(1.0),0});
			gb.addRow(new Object[] {Intl.intl("Level Height:"),heightFld,Double.valueOf(1.0),0});
			gb.addRow(new Object[] {Intl.intl("Z Min Filter:"),zminFld,Double.valueOf(1.0),0});
			gb.addRow(new Object[] {Intl.intl("Z Max Filter:"),zmaxFld,Double.valueOf(1.0),0});
		}
	}
	
	// Horizontal panel
	private static class DoorSect1 extends EditorPanel
	{
		private static final long serialVersionUID = -7130843676944061083L;
		public DoorSect1()
		{
			// Create the connections for the panel
			guiUnitDoubleField fldWid=new MerlinUDF(UnitSystem.SHORT_LENGTH);
			// The door width is stored as a plain double in metres and edited as a unit value.
			IPropConnection connWid=new UDPropConnection(new DToUDProp<>(SI.METER,new DoorWidthProp(SchematicDoor.WIDTH)),fldWid);
			addConnection(connWid);
			
			guiPanel p=new guiPanel();
			GridBagHelper gb=new GridBagHelper(p);
			gb.rowSpace=2;
			gb.addRow(new Object[] {Intl.intl("Width:"),fldWid,0,1.});
			addConnectorState(this,gb);
			setLayout(new BorderLayout());
			add(p,BorderLayout.CENTER);
		}
	}
	private static class DoorWidthProp extends DefProp<ICompElement,Double>
	{
		public DoorWidthProp(Object prop)
		{
			super(prop);
		}
		
		@Override
		protected void saveState(EvdatorData md,Object prop,Collection<? extends ICompElement> objs,Double newVal)
		{
			// Only the objects that define the property themselves, after flattening, are recorded
			// for undo.
			List<ICompElement> modObjs=CompElementActions.flattenToLocallyDefined(prop,objs);
			Undo.insertUndoEntry_restore(md,theUtil.filter(modObjs,IRestorable.class));
		}
	}
	
	// Horizontal panel
	private static class CorridorDoorPnl extends EditorPanel
	{
		private static final long serialVersionUID = 2279557250990357514L;
		private final Object d_doorProp;
		private List<ICompElement> d_boundDoors;
		
		public CorridorDoorPnl(Object doorProp)
		{
			d_doorProp=doorProp;
			guiUnitDoubleField fldTopWid=new MerlinUDF(UnitSystem.SHORT_LENGTH);
			// The value SchematicCorridor.DOOR_STAIR_WIDTH is shown as the localised STAIR_WIDTH
			// text.
			fldTopWid.aliasValue(SchematicCorridor.DOOR_STAIR_WIDTH,new String[] {Intl.intl("STAIR_WIDTH")});
			IPropConnection connTopWid=new UDPropConnection(new DefProp<ICompElement,UnitDouble>(DoorInfo.WIDTH),fldTopWid);
			this.addConnection(connTopWid);
			
			// Create the layout
			GridBagHelper gb=new GridBagHelper(this);
			gb.addRow(new Object[] {Intl.intl("Width:"),fldTopWid,0,1.});
			addCorridorDoorState(this,gb);
			gb.finalizeRows();
		}
		
		@Override
		public void bind(Collection<ICompElement> objs)
		{
			// Collect the list of doors represented by the focus set and use their values to populate the control
			d_boundDoors=new ArrayList<ICompElement>();
			// Each corridor is cloned, and the dialog edits the door of the clone, so the real
			// corridor is unchanged until save() runs. d_boundDoors keeps the order in which the
			// filter returns the corridors.
			for(SchematicCorridor corr:theUtil.filter(objs,SchematicCorridor.class))
			{
				// Copy the corridor so its door can be edited
				corr=(SchematicCorridor)corr.clone();
				// Any prop other than TOP_DOOR selects the bottom door.
				DoorInfo di=d_doorProp==SchematicCorridor.TOP_DOOR?corr.getTopDoor():corr.getBottomDoor();
				d_boundDoors.add(di);
			}
			
			// Call the base method
			super.bind(d_boundDoors);
		}
		
		public void save(EvdatorData md,Collection<ICompElement> objs)
		{
			// This is null before bind and after release, and in that case nothing is written.
			if(d_boundDoors==null)
				return;
			
			// Loop over the list of objects and set the corresponding one to its
			// new value.  Assume objs only contains SchematicCorridors
			Collection<SchematicCorridor> corridors=theUtil.filter(objs,SchematicCorridor.class);
			// The old door values are recorded for undo before any corridor is changed.
			Undo.insertUndoEntry_propRestore(md,corridors,d_doorProp);
			assert(corridors.size()==d_boundDoors.size());
			int ix=0;
			// This pairs the corridors with the edited doors by position. It relies on the filter
			// returning the corridors in the same order as it did in bind(), which the assertion
			// checks by count only.
			for(SchematicCorridor corr:corridors)
				// Use the copied door
				corr.setProperty(d_doorProp,d_boundDoors.get(ix++));
		}
		
		@Override
		public void release()
		{
			super.release();
			d_boundDoors=null;
		}
	}
	
	private static void addCorridorDoorState(EditorPanel pnl,GridBagHelper gb)
	{
		HTMLBtn stateBtn=new HTMLBtn("");
		IVariantEditor<Boolean> varEditor=new DiscreteVarEditor<Boolean>(Boolean.TRUE,Intl.intl("Open"),Boolean.FALSE,Intl.intl("Closed"));
		// Corridor doors offer only the two states, open and closed.
		pnl.addConnection(new VariantProp<>(Intl.intl("Door State"),new DefProp<>(ISchematicConnector.STATE),stateBtn,varEditor));
		gb.addRow(new Object[] {Intl.intl("State:"),stateBtn,Double.valueOf(1.0),0});
	}
	
	private static void addConnectorState(EditorPanel pnl,GridBagHelper gb)
	{
		HTMLBtn stateBtn=new HTMLBtn("");
		// Door connectors offer every SchematicDoorDir value.
		IVariantEditor<SchematicDoorDir> varEditor=new DiscreteVarEditor<SchematicDoorDir>(SchematicDoorDir.getMap(Predicates.alwaysTrue()));
		pnl.addConnection(new VariantProp<>(Intl.intl("Door State"),new DefProp<>(ISchematicConnector.STATE),stateBtn,varEditor));
		gb.addRow(new Object[] {Intl.intl("State:"),stateBtn,Double.valueOf(1.0),0});
	}

	// Horizontal panel
	private static class NewCompGroupPnl extends EditorPanel
	{
		private static final long serialVersionUID = 5997508668479008215L;
		private final EvdatorData d_md;
		private final NodeComboBox<?> d_nodeCB;
		private final guiLabel d_nodeLbl;
		
		/**
		 * Constructs this new component group panel.
		 * @param md initial data to assume
		 */
		public NewCompGroupPnl(EvdatorData md)
		{
			d_md=md;
			
			// Create the sub-objects
			NodeComboModel<GeomComposite> nodeModel=new SchematicNodeComboModel(md);
			d_nodeCB=new NodeComboBox<>(nodeModel);
			Dimension prefSize=d_nodeCB.getPreferredSize();
			// A combo narrower than 300 px is set to 120 px, whether that widens or narrows it: 80
			// and 250 both become 120, while 350 is left as it is.
			if(prefSize.width<300)
			{
				prefSize.width=120;
				d_nodeCB.setPreferredSize(prefSize);
			}
			adjustHeight(d_nodeCB);
			d_nodeLbl=new guiLabel(Intl.intl("Group:"));
			
			// Create the label to inform the user what to do
			guiLabel title=new guiLabel(Intl.intl("New Schematic Components"));
			title.setFont(title.getFont().deriveFont(Font.BOLD));
			
			// Set the layout
			GridBagHelper gb=new GridBagHelper(this,false);
			gb.rowSpace=1;
			gb.addRow(new Object[] {title,0});
			gb.addIdentRow(new Object[] {d_nodeLbl,d_nodeCB});
			gb.finalizeRows();
		}
		
		private void updateEnabledStatus()
		{
			// Picking a group by hand is disabled while AUTO_SELECT_FLOOR is on.
			boolean nodeEnabled=!d_md.floorOptions.get(FloorOptions.AUTO_SELECT_FLOOR);
			d_nodeLbl.setEnabled(nodeEnabled);
			d_nodeCB.setEnabled(nodeEnabled);
		}
		
		@Override
		public void bind(Collection<ICompElement> arg0)
		{
			super.bind(arg0);
			
			updateEnabledStatus();
		}
		
		@Override
		public void update(Events events)
		{
			// Only floor option changes affect the enabled state, so other events are ignored.
			if(!events.isAffected(FloorOptions.class))
				return;
			
			updateEnabledStatus();
		}
	}
	private static class SchematicNodeComboModel extends NodeComboModel<GeomComposite>
	{
		private static final long serialVersionUID = -5915100069213541260L;
		private final static String NEW_GROUP_ITEM=Intl.intl("<Add New...>");
		private final EvdatorData d_data;
		private final ListDataListener d_listener;
		public SchematicNodeComboModel(EvdatorData md)
		{
			super(md,GeomComposite.class,new RootFinder());
			d_data=md;
			
			// Listen for when the user selects a schematic group manually and make that the new working group
			d_listener=new ListDataListener(){
				public void contentsChanged(ListDataEvent e)
				{
					// A selection made by the user in the combo becomes the working group of the
					// active floor. This runs as a single undo step under the write lock.
					AMerlinOp op=new AMerlinOp(){
						@SuppressWarnings("resource")
						@Override
						public void run(EvdatorApp app,EvdatorData md)
						{
							// Hold a write lock while changing the working group
							try(EvdatorData.WriteLock lock=md.lockWrite())
							{
								Undo.begin(Intl.intl("Change Working Group"));
								@SuppressWarnings("unchecked") NodeComboModel<GeomComposite> model=(NodeComboModel<GeomComposite>)e.getSource();
								// The new group is read from the model that fired the event rather
								// than from this instance.
								SetWorkingGroup.setWorkingGroup(md,md.activeFloor(),model.getSelectedNode());
								Undo.end(md);
							}
						}
					};
					UIHook.run(UIHook.getComponent(e),"SelectionEditorPane.SchematicNodeComboModel.ListDataListener.contentsChanged",op,UIHook.NO_WAIT_CURSOR | UIHook.NO_ACTION_LOG);
				}
				public void intervalAdded(ListDataEvent e){}
				public void intervalRemoved(ListDataEvent e){}
			};
			md.getEvents().addObserver(this);
		}
		
		// Uses the active floor as the root of the schematic groups
		private static class RootFinder implements NodeComboModel.RootFinder<GeomComposite>
		{
			@Override
			public Collection<? extends GeomComposite<?>> getRoots(EvdatorData md)
			{
				// Only the active floor is a root, and includeRoot makes the floor itself
				// selectable as well.
				return Arrays.asList(md.activeFloor());
			}
			@Override
			public boolean includeRoot()
			{
				return true;
			}
			@Override
			public Predicate<? super GeomComposite> getFilter(EvdatorData md)
			{
				return Predicates.alwaysTrue();
			}
		}
		
		@Override
		protected Collection<?> getObjects()
		{
			Collection<?> superObjs=super.getObjects();
			ArrayList<Object> objs=new ArrayList<Object>(superObjs.size()+2);
			// The "<Add New...>" entry always comes first, followed by a separator and then the
			// groups. The capacity of size+2 covers these two extra items.
			objs.add(NEW_GROUP_ITEM);
			objs.add(new JSeparator(JSeparator.HORIZONTAL));
			objs.addAll(superObjs);
			return objs;
		}
		
		@Override
		public void setSelectedItem(Object anObject)
		{
			// This is an identity check against the marker string. Picking that entry creates a
			// new group on the active floor instead of selecting the entry.
			if(anObject==NEW_GROUP_ITEM)
			{
				// Do the operation
				AMerlinOp op=new AMerlinOp(){
					@Override
					public void run(EvdatorApp app,EvdatorData md)
					{
						Floor activeFloor=md.floors.getActive();
						NewGroup.addNewGroup(EvdatorApp.getApp(),md,Arrays.asList(activeFloor),activeFloor);
					}
				};
				UIHook.run(null,"SelectionEditorPanel.SchematicNodeComboModel.setSelectedItem",op,UIHook.NO_WAIT_CURSOR | UIHook.NO_ACTION_LOG);
			}
			else
			{
				// Do standard operation
				super.setSelectedItem(anObject);
			}
		}
		
		/**
		 * The list data listener is detached while the model refreshes. Otherwise selecting a node
		 * from here would look like a user choice and start a "Change Working Group" operation
		 * with its own undo entry.
		 */
		@Override
		public void update(Events events)
		{
			/*
			 * Override this method so that when the active floor or a floor's working group changes, the selected node is updated.
			 */
			// Disconnect the list data listener so that we don't get false updates from this method
			removeListDataListener(d_listener);
			
			// Update the model like usual
			super.update(events);
			
			// Check whether the active floor or the working group changed
			boolean update=false;
			// The two labelled loops stop at the first matching channel. Either an active-floor
			// change or a working-group change is enough to resync the selection.
			channelsLoop:
				for(EventChannel<? extends FloorComposite> channel:events.getAffectedChannels(FloorComposite.class))
				{
					if(channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED))
					{
						// Active floor has changed, update the selected node
						update=true;
						break channelsLoop;
					}
				}
			channelsLoop:
				for(EventChannel<? extends Floor> channel:events.getAffectedChannels(Floor.class))
				{
					if(channel.hasChangedObjs(Floor.WORKING_GROUP_CHANGED))
					{
						// Working group changed, update the selected node
						update=true;
						break channelsLoop;
					}
				}
			
			// The combo is resynced to the active floor's working group while the listener is
			// still detached, so no new working-group operation starts.
			if(update)
			{
				// Set the new selected node if it's being changed
				setSelectedNode(d_data.activeFloor().getWorkingGeomGroup());
			}
			
			// Reconnect the listener to the model
			addListDataListener(d_listener);
		}
	}
	
	// Returns the set of Elevator objects contained in the specified objects
	private static Set<Elevator> getElevators(Collection<? extends ICompElement> objs)
	{
		// Elevators come from the objects directly or from any depth inside composites. The set
		// removes duplicates by identity and keeps the order in which they were first found.
		Set<Elevator> elevators=new LinkedIdentityHashSet<Elevator>();
		for(ICompElement obj:objs)
			if(obj instanceof Elevator)
				elevators.add((Elevator)obj);
			else if(obj instanceof Composite)
				elevators.addAll(((Composite)obj).getDeepMembers(Elevator.class));
		return elevators;
	}
	private static class ElevatorPnl extends EditorPanel
	{
		private static final long serialVersionUID = 2178416092442683841L;

		@Override
		public void bind(Collection<ICompElement> objs)
		{
			// The elevator panels bind only elevators, even when the selection also holds other
			// objects.
			super.bind((Collection)getElevators(objs));
		}
	}
	
	/**
	 * Panel that lets the user modify the base elevator data (open/close delay and nominal load)
	 */
	private static class ElevatorDataPnl extends ElevatorPnl
	{
		private static final long serialVersionUID = 8065547898578052044L;

		public ElevatorDataPnl()
		{
			// Populate the connections
			MerlinUDF sepFld=new MerlinUDF(UnitSystem.PERSONS);
			sepFld.setToolTipText(Intl.intl("The approximate number of people in a full load."));
			addConnection(new UDPropConnection(new DefProp<ICompElement,UnitDouble>(Elevator.PROP_NOMINAL_LOAD),sepFld));
			
			MerlinUDF openDelayFld=new MerlinUDF(UnitSystem.TIME);
			openDelayFld.setToolTipText(Intl.intl("The minimum time an elevator door stays open on a pickup floor."));
			addConnection(new UDPropConnection(new DefProp<ICompElement,UnitDouble>(Elevator.PROP_OPEN_DELAY),openDelayFld));
			
			MerlinUDF closeDelayFld=new MerlinUDF(UnitSystem.TIME);
			closeDelayFld.setToolTipText(Intl.intl("The door closing delay after the last occupant goes through on a pickup floor."));
			addConnection(new UDPropConnection(new DefProp<ICompElement,UnitDouble>(Elevator.PROP_CLOSE_DELAY),closeDelayFld));
			
			// Populate the controls
			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=1;
			gb.addRow(new Object[] {Intl.intl("Nominal Load:"),sepFld});
			gb.addRow(new Object[] {Intl.intl("Open Delay:"),openDelayFld});
			gb.addRow(new Object[] {Intl.intl("Close Delay:"),closeDelayFld});
		}
	}
	
	/**
	 * Feeds in the floors that the elevator can serve (assumes the intersection of all selected
	 * elevators is being used).
	 */
	private static class ElevatorFloorConn extends ComboPropConn<Floor>
	{
		private final boolean isDischargeConn;
		private final Component[] sameWidthComps;
		
		/**
		 * Constructs a new connection
		 * @param prop The IObjectProp controlling the property
		 * @param control The guiComboBox being controlled
		 * @param isDischargeConn whether this represents a connection for the
		 * discharge floor, since its interaction with the UI is different than
		 * that of other floors
		 * @param sameWidthComps the components to synchronize the width of this
		 * component with when it is changed
		 */
		public ElevatorFloorConn(IObjectProp<ICompElement,Floor> prop,guiComboBox<Floor> control,
				boolean isDischargeConn,Component... sameWidthComps)
		{
			super(prop,control);
			this.isDischargeConn=isDischargeConn;
			// Auxiliary components to have the same width
			this.sameWidthComps=sameWidthComps;
		}
		
		@Override
		public void initFromProp(Object prop,Collection<? extends ICompElement> objs,guiComboBox<Floor> comp)
		{
			// Gather up all of the possible floors
			Set<Floor> allServableFloors=null;
			// The choices are the intersection of every bound elevator's servable floors, compared
			// by identity. The first elevator seeds the set, and each later one removes floors it
			// cannot serve.
			for(Elevator elevator:getElevators(objs))
			{
				Collection<Floor> serveFloors=elevator.getServableFloors();
				if(allServableFloors==null)
					allServableFloors=new IdentityHashSet<>(serveFloors);
				else
					allServableFloors.retainAll(serveFloors);
			}
			final Set<Floor> availFloors=allServableFloors;
			
			// Set up the control
			IListenerStripper ls=guiUtil.stripListeners(comp);
			((MerlinComboBox)comp).setFilter(new Predicate<Floor>()
			{
				@Override
				public boolean test(Floor o)
				{
					return availFloors.contains(o);
				}
			});
			// Listeners are removed before the filter is swapped and put back only afterwards, so
			// the swap is not reported to them.
			ls.restore();
			
			// Adjust the widths of the other auxiliary components so that the layout of this
			// dialog is not affected by the longest option chosen.
			int cbWdith=comp.getPreferredSize().width;
			for(Component c:this.sameWidthComps)
			{
				Dimension d=c.getPreferredSize();
				c.setPreferredSize(new Dimension(cbWdith,d.height));
			}
			
			super.initFromProp(prop,objs,comp);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void setProp(Object prop,Collection<? extends ICompElement> objs,guiComboBox<Floor> comp)
		{
			// Bail early if there is no selected component
			if(comp.getSelectedIndex()<0)
				return;
			else if(!this.isDischargeConn)
				// Default behavior for all other floor-related props
				super.setProp(prop,objs,comp);
			else
			{
				/*
				 * For discharge floor they prompt user if they also want to re-calculate
				 * the timing data.
				 */
				EvdatorData md=EvdatorApp.getApp().getData();
				
				// Get a timing model to use to re-calculate the timing information
				// or use the existing timing information directly
				ITimingModel newTimingModel=null;
				// Yes opens the timing dialog. No keeps the existing timing. Cancel, or closing
				// the prompt, counts as cancel. Any cancel, including Cancel in the timing dialog,
				// is thrown as a CancellationException and caught below.
				try
				{
					// Prompt the user
					int option=JOptionPane.showConfirmDialog(EvdatorApp.getApp().getActiveFrame(),
							Intl.intl("Would you like to re-calculate the floor pickup/discharge times?"),
							Intl.intl("Re-calculate Floor Timing?"),
							JOptionPane.YES_NO_CANCEL_OPTION);
					
					if(option==JOptionPane.YES_OPTION)
					{
						// User requested to re-calculate the timing information
						guiDialog timingDlg=new guiDialog(EvdatorApp.getApp().getActiveFrame(),
								Intl.intl("Elevator Timing"),guiDialog.OK | guiDialog.CANCEL);
						TimingPnl timingPnl=new TimingPnl();
						timingDlg.getDialogPane().add(timingPnl);
						// The timing dialog starts from the last timing model used by
						// CreateElevator.
						timingPnl.load(CreateElevator.getLastTimingModel());
						
						// Cancel unless the user accepted the dialog
						if(timingDlg.doModal()!=guiDialog.OK)
							throw new CancellationException();
						
						newTimingModel=timingPnl.save();
					}
					else if(option!=JOptionPane.NO_OPTION)
						// Any option other than no and yes implies cancel
						throw new CancellationException();
				}
				catch(CancellationException e)
				{
					// On cancel, the combo is reset to the stored discharge floor and nothing is
					// changed.
					initFromProp(prop,objs,comp);
					return;
				}
				
				// Indicate undo entry start
				Undo.begin(Intl.intl("Set Discharge Floor"));
				
				// Save the newly-selected discharge floor
				((IObjectProp<ICompElement,Floor>)prop).set(md,objs,(Floor)comp.getSelectedItem());
				
				// Floor times are redistributed only when a new timing model came from the dialog,
				// and this happens inside the same "Set Discharge Floor" undo step as the floor
				// change.
				if(newTimingModel!=null)
				{
					// Re-calculate the floor timing information for the elevators if requested
					Elevator elevator;
					for(Iterator<Elevator> i=SelectionEditorPanel.filter(objs,Elevator.class).iterator();i.hasNext();)
					{
						elevator=i.next();
						CreateElevator.distributeFloorTimes(md,elevator,newTimingModel);
					}
				}
				
				// Re-initialize this control in case the discharge floor changed
				initFromProp(prop,objs,comp);
				
				// Close the undo entry
				Undo.end(md);
			}
		}
	}
	
	// Displays the elevator levels associated with the floor
	private static class ElevatorLevelPnl extends ElevatorPnl
	{
		private static final long serialVersionUID = -5390926138045470372L;
		private Set<Elevator> d_objs;
		
		public ElevatorLevelPnl()
		{
			// Create the controls
			guiComboBox<Floor> dischargeCB=new BasicFloorComboBox(EvdatorApp.getApp().getData());
			addConnection(new ElevatorFloorConn(new DefProp<ICompElement,Floor>(Elevator.PROP_DISCHARGE_FLOOR),
					dischargeCB,true));
			HTMLBtn levelBtn=new HTMLBtn(Intl.intl("Edit"));
			levelBtn.addActionListener(new LevelActionListener());
			EvdatorData md=EvdatorApp.getApp().getData();
			PriorityChooser<Floor> priorityChooser=new PriorityChooser<>(
					md,Intl.intl("Floor Priority"),
					Intl.intl("top-down"),md.floors,Floor.class,null);
			priorityChooser.setSorter(new Comparator<Floor>()
			{
				@Override
				public int compare(Floor o1,Floor o2)
				{
					// The comparison is reversed, so floors sort from highest working Z down. This
					// is the default top-down priority that ElevatorPriorityConn compares against.
					return o2.getWorkingZ().compareTo(o1.getWorkingZ());
				}
			});
			addConnection(new ElevatorPriorityConn(Elevator.PROP_FLOOR_PRIORITY,priorityChooser));
			
			
			// Layout the controls on the panel
			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=1;
			gb.addRow(new Object[] {Intl.intl("Discharge Floor:"),dischargeCB});
			gb.addRow(new Object[] {Intl.intl("Floor Priority:"),priorityChooser});
			gb.addRow(new Object[] {Intl.intl("Level Data:"),levelBtn});
		}
		
		@Override
		public void bind(Collection<ICompElement> objs)
		{
			// The elevators are collected before super.bind so that the level dialog sees the same
			// set as the connections.
			d_objs=getElevators(objs);
			super.bind(objs);
		}
		
		@Override
		public void release()
		{
			// After release, a click on the Level Data button finds no elevators and opens the
			// dialog with empty data.
			d_objs=Collections.emptySet();
			super.release();
		}
		
		private class LevelActionListener implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				EvdatorData md=EvdatorApp.getApp().getData();
				
				// Determine the common level data entries of the selected objects
				Map<Floor,LevelData> levelData=new IdentityHashMap<Floor,LevelData>();
				Elevator toPass=null;
				// toPass ends up as the elevator only when exactly one is bound. The first
				// elevator sets it, and any later one clears it to null for good.
				int uniqueDischarge=0;	// 0 before the first elevator, 1 afterwards
				for(Elevator elevator:d_objs)
				{
					if(uniqueDischarge==0)
					{
						toPass=elevator;
						uniqueDischarge=1;
					}
					else if(uniqueDischarge==1)
					{
						toPass=null;
					}
					
					Map<Floor,LevelData> eLevelData=elevator.getLevelData();
					for(Map.Entry<Floor,LevelData> entry:eLevelData.entrySet())
					{
						Floor floor=entry.getKey();
						LevelData ld=entry.getValue();
						// Level data is merged per floor, by identity. The first elevator that has
						// a floor supplies its entry. A later entry that differs marks that floor
						// as null (mixed). Once null, the entry stays null, and containsKey is
						// needed because of those null values. A floor missing from some elevators
						// keeps the value from the ones that have it.
						if(!levelData.containsKey(floor))
							levelData.put(floor,ld);
						else
						{
							LevelData existing=levelData.get(floor);
							if(existing!=null&&!existing.equals(ld))
								levelData.put(floor,null);
						}
					}
				}
				
				// Create the dialog
				ElevatorLevelDlg dlg=new ElevatorLevelDlg(EvdatorApp.getApp().getActiveFrame(),
						levelData,toPass);
				if(dlg.doModal()==guiDialog.OK)
				{
					// Hold off on any updates on the other listeners until the set completes
					md.pauseUpdates();
					Undo.begin(Intl.intl("Edit Elevator Levels"));
					
					// Save the level data back to the elevators
					Undo.insertUndoEntry_propRestore(md,d_objs,Elevator.PROP_LEVEL_DATA);
					Map<Floor,LevelData> newLevelData=dlg.getLevelData();
					for(Elevator elevator:d_objs)
					{
						// Every bound elevator gets the same map returned by the dialog, so after
						// OK all selected elevators share one set of level data.
						elevator.setLevelData(newLevelData);
					}
					
					Undo.end(md);
					md.resumeUpdates();
				}
			}
		}
	}
	private static class ElevatorPriorityConn extends ASinglePropConnection<PriorityChooser<Floor>>
	{
		public ElevatorPriorityConn(Object prop,PriorityChooser<Floor> chooser)
		{
			super(prop,chooser);
			
			// Set up the priority chooser so that it knows that the user loaded a new priority set
			getControl().getComm().addObserver(new Observer()
			{
				@Override
				public void update(Observable o,Object arg)
				{
					// A priority loaded through the chooser is reported as a control change.
					onControlChanged();
				}
			});
		}
		
		@Override
		public void initFromProp(Object prop,Collection<? extends ICompElement> objs,
				PriorityChooser<Floor> comp)
		{
			// Make sure the floors that are chosen for priority are also ones that the elevator can use
			final Object availFloorsObj=Composite.getProperty(Elevator.PROP_SERVABLE_FLOORS,getObjs());
			// If the servable floors are not one common Set across the selection, the filter uses
			// an empty set and every floor is filtered out.
			final Set<Floor> availFloors=(availFloorsObj instanceof Set<?>?(Set<Floor>)availFloorsObj:Collections.<Floor>emptySet());
			comp.setFilter(new Predicate<Floor>()
			{
				@Override
				public boolean test(Floor o)
				{
					return availFloors.contains(o);
				}
			});
			
			// Install the new fixed floor list
			Object val=Composite.getProperty(prop,objs);
			// A value that is not a List, such as one that differs across elevators, is shown as
			// no priority.
			comp.setPriority(val instanceof List<?>?(List<Floor>)val:null);
			// A freshly loaded value is not counted as a user edit.
			comp.setModified(false);
		}
		
		@Override
		public void setProp(Object prop,Collection<? extends ICompElement> objs,
				PriorityChooser<Floor> comp)
		{
			// Nothing to commit if there is no priority; otherwise,
			// commit the floor priority set to all of elevators
			List<Floor> floorPriority=comp.getPriority();
			if(floorPriority==null)
				return;
			
			// Find the default priority that should be used: it will be the index where the floor
			// order changes order
			int defaultIndex=0;
			// The stored priority is only the leading part of the chosen order; the floors after
			// it are taken to follow the default top-down order, highest working Z first, as in
			// the sorter set in ElevatorLevelPnl. defaultIndex ends one past the last spot where a
			// floor sits below the floor after it. For working Z values in priority order [6, 9,
			// 3, 0], only 6 < 9 breaks the descending run, so defaultIndex is 1 and just the Z=6
			// floor is stored. A fully descending list, a single floor or an empty list leaves
			// defaultIndex at 0, and an empty list is stored. If the last break is at the final
			// pair, as in [9, 6, 0, 3], defaultIndex is 3, which is not below size-1, so the whole
			// list is kept. Equal Z values never count as a break because the test is strict.
			for(int m=0;m<floorPriority.size()-1;m++)
			{
				Floor f1=floorPriority.get(m);
				Floor f2=floorPriority.get(m+1);
				if(f1.getWorkingZ().compareTo(f2.getWorkingZ())<0)
					defaultIndex=m+1;
			}
			
			// If defaultIndex is zero, that means the floors (IN ORDER!!) have
			// exactly the same priority as the default, so that the priority element
			// can be set to an empty list
			if(defaultIndex==0)
				floorPriority=Collections.<Floor>emptyList();
			else if(defaultIndex<floorPriority.size()-1)
				floorPriority=floorPriority.subList(0,defaultIndex);
			
			// Apply to the normal property
			setProp(prop,objs,(Object)floorPriority);
			
			// Force this control to be updated to indicate that it has not changed
			initFromProp(prop,objs,comp);
		}
		
		/**
		 * The (Object) cast in the chooser overload picks this method. The old priority of every
		 * object is recorded for undo before the new list is written, as one "Edit Floor Priority"
		 * step.
		 */
		public void setProp(Object prop,Collection<? extends ICompElement> objs,Object val)
		{
			// Have to commit the value to all of the elevators as an undo operation
			@SuppressWarnings("unchecked")
			List<Floor> floorPriority=(List<Floor>)val;
			
			// Perform the undo-able operation
			EvdatorData md=EvdatorApp.getApp().getData();
			Undo.begin(Intl.intl("Edit Floor Priority"));
			Undo.insertUndoEntry_propRestore(md,objs,prop);
			Composite.setProperty(prop,floorPriority,objs);
			Undo.end(md);
		}
	}
	
	/**
	 * Panel that lets the user modify miscellaneous elevator options.
	 */
	private static class ElevatorExtraPnl extends ElevatorPnl
	{
		private static final long serialVersionUID = 6230900399034401889L;

		public ElevatorExtraPnl()
		{
			// Create the controls
			guiComboBox<Floor> initFloorCB=new BasicFloorComboBox(EvdatorApp.getApp().getData());
			MerlinUDF callDistFld=new MerlinUDF(UnitSystem.LENGTH,DoubleVR.above(0.,true));
			callDistFld.setToolTipText(Intl.intl("The distance away from the elevator door at which an occupant can call the elevator."));
			
			// Populate the connections
			addConnection(new ElevatorFloorConn(new DefProp<ICompElement,Floor>(Elevator.PROP_INIT_FLOOR),
					initFloorCB,false,callDistFld));
			addConnection(new UDPropConnection(new DefProp<ICompElement,UnitDouble>(Elevator.PROP_CALL_DISTANCE),
					callDistFld));
			
			guiMultiStateCheckBox doubleDeckCb=new guiMultiStateCheckBox(Intl.intl("Double-Deck"),false);
			doubleDeckCb.setToolTipText(String.format("<html>"
					+Intl.intl("If checked, the elevator will use two decks to transport occupants.<br>Additionally"
							+ " to the discharge level, the level on top of the discharge level will also be used for"
							+ " discharge.")
					+"</html>"));
			addConnection(new BoolPropConnection(new DefProp<>(Elevator.PROP_DOUBLE_DECK),doubleDeckCb));
			
			// Populate the controls
			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=1;
			gb.addRow(new Object[] {Intl.intl("Initial Floor:"),initFloorCB});
			gb.addRow(new Object[] {Intl.intl("Call Distance:"),callDistFld});
			gb.addRow(new Object[] {doubleDeckCb});
		}
	}
	
	// Lets the user edit the way the imported geometry object is represented in the scene
	private static class SceneGeomPnl extends EditorPanel
	{
		private static final long serialVersionUID = 7501610581410197415L;
		public SceneGeomPnl()
		{
			// Create the object type field
			guiTextField objType=new guiTextField();
			addConnection(new TextPropConnection(ImportedGeom.PROP_OBJECT_TYPE,objType));
			// The object type comes from the imported file and is only displayed.
			objType.setEnabled(false);
			
			// Create the object type combo box
			guiComboBox<ImportType> importTypes=guiUtil.newCombo(type->{
						// A null type is shown with an empty name and no description.
						if(type==null)
							return new Pair("",null);
						return new Pair(type.name,type.desc);
					},
					Stream.of(ImportType.values())
						.sorted((t1,t2)->{
							// IGNORED always sorts first. The other import types sort by name,
							// ignoring case.
							if(t1==t2)
								return 0;
							else if(t1==ImportType.IGNORED)
								return -1;
							else if(t2==ImportType.IGNORED)
								return 1;
							else
								return t1.name.compareToIgnoreCase(t2.name);
						})
						.collect(Collectors.toList()));
			addConnection(new ComboPropConn<ImportType>(new DefProp<>(ImportedGeom.PROP_IMPORTED_TYPE),importTypes));
			
			// Put the controls together in a layout
			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=3;
			guiLabel typelbl=new guiLabel(Intl.intl("Object Type:"));
			typelbl.setToolTipText(Intl.intl("The object type as specified in the imported file."));
			guiLabel itypelbl=new guiLabel(Intl.intl("Import Type:"));
			itypelbl.setToolTipText("<html>"+Intl.intl("The object type used when generating model elements.<br>This is determined automatically if imported from an IFC file."));
			gb.addRow(new Object[] {typelbl,objType,Double.valueOf(1.0),0});
			gb.addRow(new Object[] {itypelbl,importTypes,Double.valueOf(1.0),0});
		}
	}
	
	private static class AutoFloorDistUDConn extends UDPropConnection
	{
		public AutoFloorDistUDConn(FloorOptions.Prop<UnitDouble> prop,guiUnitDoubleField fld)
		{
			super(new FloorProp<UnitDouble>(prop,(md,objs,newVal)->{
				
				// Offer to apply the new height to the base level if it is the only, empty level
				Collection<Floor> floors=md.floors.getMembers(Floor.class);
				// Applying the height is offered only when there is exactly one level, it has no
				// children, and an application frame exists. This runs inside FloorProp.set, so
				// the height change belongs to the same undo step as the option.
				if(floors.size()==1)
				{
					Floor baseFloor=floors.iterator().next();
					Application app=Application.getApp();
					if(baseFloor.getChildren().size()==0&&app!=null)
					{
						String msg=Intl.intl("Would you like to apply the new Default Height to the base level?");
						String title=Intl.intl("Apply Default Height");
						int opts=JOptionPane.YES_NO_OPTION;
						int result=JOptionPane.showConfirmDialog(app.getActiveFrame(),msg,title,opts);
						if(result==JOptionPane.YES_OPTION)
							baseFloor.setHeight(newVal);
					}
				}
			}),fld);
		}
		
		@Override
		protected boolean isDataEmpty()
		{
			// Always allow this control to be displayed even though no object is selected.
			return false;
		}
	}
	
	// Lets the user change floor schematic options
	private static class FloorSortPnl extends EditorPanel
	{
		private static final long serialVersionUID=-1767295841240590359L;
		private final guiMultiStateCheckBox d_autoCreateFloorsCB=new guiMultiStateCheckBox(Intl.intl("Automatically create levels"));
		private final guiUnitDoubleField d_autoFloorDistFld;
		private final guiMultiStateCheckBox d_autoSortCompsCB;
		
		public FloorSortPnl(EvdatorData md)
		{
			// Set up the controls
			guiUtil.setLongTooltip(d_autoCreateFloorsCB,Intl.intl("Automatically create new levels when adding/modifying schematics\ncomponents if they are outside the <b>Level height</b> of the previous level."));
			
			guiLabel distLbl=new guiLabel(Intl.intl("Default Height:"));
			distLbl.setToolTipText(Intl.intl("The minimum distance between levels to automatically create a new level."));
			
			d_autoFloorDistFld=new MerlinUDF(UnitSystem.LENGTH,DoubleVR.above(0.,false));
			
			d_autoSortCompsCB=new guiMultiStateCheckBox(Intl.intl("Auto sort schematics components"));
			guiUtil.setLongTooltip(d_autoSortCompsCB,Intl.intl("Automatically sort new and modified schematics components (rooms, doors, etc.)\ninto appropriate levels."));
			
			// The height field is made 2 px shorter than the checkbox so that the row lines up.
			d_autoFloorDistFld.setPreferredSize(new Dimension(
					d_autoFloorDistFld.getPreferredSize().width,
					d_autoCreateFloorsCB.getPreferredSize().height-2));
			// Distance editing follows the auto-create checkbox. Auto-sort in turn controls
			// auto-create and the distance controls.
			LinkStatus.link2(d_autoCreateFloorsCB,distLbl,d_autoFloorDistFld);
			LinkStatus.link2(d_autoSortCompsCB,d_autoCreateFloorsCB,distLbl,d_autoFloorDistFld);
			
			// Hook up some listeners
			addConnection(new FloorBoolConn(FloorOptions.AUTO_SELECT_FLOOR,d_autoSortCompsCB));
			addConnection(new AutoFloorDistUDConn(FloorOptions.MIN_AUTO_FLOOR_DIST,d_autoFloorDistFld));
			addConnection(new FloorBoolConn(FloorOptions.AUTO_CREATE_FLOOR,d_autoCreateFloorsCB));
			
			// Add the layout
			guiLabel title=new guiLabel(Intl.intl("Level Creation/Sorting"));
			title.setFont(title.getFont().deriveFont(Font.BOLD));
			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=1;
			gb.addRow(new Object[] {title,2});
			gb.indent();
			gb.addRow(new Object[] {d_autoSortCompsCB,GridBagHelper.REMAINING});
			gb.addRow(new Object[] {d_autoCreateFloorsCB,GridBagHelper.REMAINING});
			gb.indent();
			gb.addRow(new Object[] {distLbl,d_autoFloorDistFld});
			gb.finalizeRows();
		}
		
		@Override
		public void update(Events events)
		{
			// Only floor option changes refresh this panel, so other events are ignored.
			if(!events.isAffected(FloorOptions.class))
				return;
			super.update(events);
		}
	}
	
	/**
	 * {@link IObjectProp} implementation that operates on the floor options.
	 */
	private static class FloorProp<ValT> implements IObjectProp<ICompElement,ValT>
	{
		private final FloorOptions.Prop<ValT> d_floorProp;
		private final TriConsumer<EvdatorData,Collection<? extends ICompElement>,ValT> d_additionalAction;
		
		/**
		 * Creates a new {@link FloorProp} for the specified floor option.
		 * @param floorProp the property to control
		 */
		public FloorProp(FloorOptions.Prop<ValT> floorProp)
		{
			// The default extra action does nothing.
			this(floorProp,(d,objs,newVal)->{});
		}
		
		/**
		 * Creates a new {@link FloorProp} for the specified floor option.
		 * @param floorProp the property to control
		 * @param additionalAction action performed after the value is set
		 */
		public FloorProp(FloorOptions.Prop<ValT> floorProp,
				TriConsumer<EvdatorData,Collection<? extends ICompElement>,ValT> additionalAction)
		{
			d_floorProp=floorProp;
			d_additionalAction=additionalAction;
		}
		
		@Override
		public Object get(EvdatorData md,Collection<? extends ICompElement> objs)
		{
			return md.floorOptions.get(d_floorProp);
		}
		
		@Override
		public void set(EvdatorData md,Collection<? extends ICompElement> objs,ValT newVal)
		{
			Undo.begin(Intl.intl("Set Property"));
			// The floor options are recorded for undo before they change. The extra action runs
			// before Undo.end, so its changes are part of the same undo step.
			Undo.insertUndoEntry_restore(md,md.floorOptions);
			
			// Set the floor option
			md.floorOptions.set(d_floorProp,newVal);
			
			// Perform any additional actions the caller was interested in
			d_additionalAction.accept(md,objs,newVal);
			
			Undo.end(md);
		}
	}
	
	/**
	 * Implementation for a boolean prop connection for making changes to
	 * the floor options.
	 */
	private static class FloorBoolConn extends BoolPropConnection
	{
		/**
		 * Creates a new {@link BoolPropConnection} for the specified
		 * {@link guiMultiStateCheckBox} and the specified floor option.
		 * @param prop the property to read from/write to
		 * @param cb the checkbox to control
		 */
		public FloorBoolConn(FloorOptions.Prop<Boolean> prop,guiMultiStateCheckBox cb)
		{
			this(prop,cb,(a,b,c)->{});
		}
		
		public FloorBoolConn(FloorOptions.Prop<Boolean> prop,guiMultiStateCheckBox cb,
				TriConsumer<EvdatorData,Collection<? extends ICompElement>,Boolean> additioanlAction)
		{
			super(new FloorProp<Boolean>(prop,additioanlAction),cb);
		}
	
		@Override
		protected boolean isDataEmpty()
		{
			// Always allow this control to be displayed even though no object is selected.
			return false;
		}
	}
	
	// Contains properties related to the active floor
	private static class ActiveFloorPnl extends EditorPanel
	{
		private static final long serialVersionUID = 0l;

		public ActiveFloorPnl(EvdatorData md)
		{
			// Create props and check boxes
			guiMultiStateCheckBox showPrevLevel=new guiMultiStateCheckBox(Intl.intl("Show lower level"));
			showPrevLevel.setToolTipText(Intl.intl("Shows the level immediately below the active level. This also applies when making a level active."));
			// The lower level of the current active floor is shown or hidden at once, using the
			// data given to the constructor rather than the vd argument.
			TriConsumer<EvdatorData,Collection<? extends ICompElement>,Boolean> additionalAction=(vd,objs,showBelow)->
					SetActiveFloor.setFloorBelowVisible(md,md.floors.getActive(),showBelow);
			addConnection(new FloorBoolConn(FloorOptions.SHOW_LOWER_FLOOR,showPrevLevel,additionalAction));
			
			guiMultiStateCheckBox limitSelActive=new guiMultiStateCheckBox(Intl.intl("Limit selection to active floor"));
			limitSelActive.setToolTipText("<html>"+
					Intl.intl("If only the active level and the level below are visible, 2D/3D selection<br>is limited "
							+ "to objects on the active level."));
			addConnection(new FloorBoolConn(FloorOptions.LIMIT_SELECTION_TO_ACTIVE,limitSelActive));
			// The limit-selection box is tied to the show-lower-level box.
			guiUtil.link(showPrevLevel,limitSelActive);
			
			// Create a bold title label
			guiLabel title=new guiLabel(Intl.intl("Active Level"));
			title.setFont(title.getFont().deriveFont(Font.BOLD));
			
			// Puts the controls together in a layout
			GridBagHelper gb=new GridBagHelper(this,false);
			gb.rowSpace=1;
			gb.addRow(new Object[] {title,0});
			gb.addIdentRow(new Object[] {showPrevLevel,0});
			gb.addIdentRow(new Object[] {limitSelActive,0});
			gb.finalizeRows();
		}
		
		@Override
		public void update(Events events)
		{
			if(!events.isAffected(FloorOptions.class))
				return;
			super.update(events);
		}
	}
	
	private static class CameraControlSect extends EditorPanel
	{
		private static final long serialVersionUID = 735559975360379055L;

		public CameraControlSect()
		{
			// Create the control
			guiMultiStateCheckBox controllableCB=new guiMultiStateCheckBox(Intl.intl("Security Camera"));
			controllableCB.setToolTipText(Intl.intl("Treats the camera as a security camera that can be controlled during the simulation."));
			addConnection(new BoolPropConnection(new DefProp<>(Camera.PROP_SECURITY),controllableCB));
			
			// Layout the control
			GridBagHelper gb=new GridBagHelper(this);
			gb.addRow(new Object[] {controllableCB});
		}
	}
	
	private static class CameraOrientSect extends EditorPanel
	{
		private static final long serialVersionUID = 6159519025359868412L;
		
		public CameraOrientSect()
		{
			// Create the controls
			int numCols=5;
			guiDoubleField xfld=new guiDoubleField();
			xfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT,0),xfld));
			guiDoubleField yfld=new guiDoubleField();
			yfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT,1),yfld));
			guiDoubleField zfld=new guiDoubleField();
			zfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT,2),zfld));
			
			// Layout the controls
			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=1;
			gb.addRow(new Object[] {Intl.intl("Pan Axis (X):"),xfld,0});
			gb.addRow(new Object[] {Intl.intl("Pan Axis (Y):"),yfld,0});
			gb.addRow(new Object[] {Intl.intl("Pan Axis (Z):"),zfld,0});
		}
	}
	private static class VectorProp extends DefProp<ICompElement,Double>
	{
		private final int d_ix;
		
		public VectorProp(Object prop,int ix)
		{
			super(prop);
			d_ix=ix;
		}
		
		@Override
		protected Object get(EvdatorData md,Object prop,ICompElement obj)
		{
			// Get the value from the base object
			Object val=obj.getProperty(prop);
			// Non-vector values, for example values that differ across the selection, pass through
			// unchanged. Index 0 is x and 1 is y, and any other index is treated as z.
			if(val instanceof Vector3d)
			{
				Vector3d vec=(Vector3d)val;
				switch(d_ix)
				{
					case 0:
						return vec.x;
					case 1:
						return vec.y;
					default:
						return vec.z;
				}
			}
			return val;
		}
		
		@Override
		protected void set(EvdatorData md,Object prop,ICompElement obj,Double newVal)
		{
			// Get the existing value
			Vector3d vec=(Vector3d)obj.getProperty(prop);
			// The stored vector is copied so that it is never changed in place. The property is
			// written back only when the component actually differs, which avoids a change for an
			// unchanged value. The stored value must be a Vector3d for this cast to hold.
			final Vector3d newVec=new Vector3d(vec);
			switch(d_ix)
			{
				case 0:
					newVec.x=newVal.doubleValue();
					break;
				case 1:
					newVec.y=newVal.doubleValue();
					break;
				default:
					newVec.z=newVal.doubleValue();
					break;
			}
			
			// If the values are different, set the new vector in the object
			if(!newVec.equals(vec))
				obj.setProperty(prop,newVec);
		}
	}
	
	private static class CameraLimitsSect extends EditorPanel
	{
		private static final long serialVersionUID = -8095722618467231604L;
		private Collection<? extends ICompElement> d_boundObjs=Collections.emptyList();
		
		public CameraLimitsSect()
		{
			// One row each for the pan, tilt and zoom specs
			GridBagHelper gb=new GridBagHelper(this,false);
			gb.rowSpace=1;
			
			// Add the rows
			addPTZSpec(gb,Intl.intl("Pan"),Camera.PROP_PAN_INFO,
					UnitSystem.ANGLE,SI.RADIAN,UnitDoubleVR.UNBOUNDED,
					UnitSystem.ANGLE_SPEED,SI.RADIAN.divide(SI.SECOND),UnitDoubleVR.above(0.,SI.RADIAN.divide(SI.SECOND),true));
			// Tilt is limited to -90 to 90 degrees, zoom to 1 and above, and every speed is kept
			// at 0 and above.
			addPTZSpec(gb,Intl.intl("Tilt"),Camera.PROP_TILT_INFO,
					UnitSystem.ANGLE,SI.RADIAN,UnitDoubleVR.between(-90.,90.,NonSI.DEGREE_ANGLE,true,true),
					UnitSystem.ANGLE_SPEED,SI.RADIAN.divide(SI.SECOND),UnitDoubleVR.above(0.,SI.RADIAN.divide(SI.SECOND),true));
			addPTZSpec(gb,Intl.intl("Zoom"),Camera.PROP_ZOOM_INFO,
					UnitSystem.PERCENT,Unit.ONE,UnitDoubleVR.above(1.,Unit.ONE,true),
					UnitSystem.ZOOM_SPEED,Unit.ONE.divide(SI.SECOND),UnitDoubleVR.above(0.,Unit.ONE.divide(SI.SECOND),true));
		}
		
		private void addPTZSpec(GridBagHelper gb,String name,Prop<Camera.PTZSpec> prop,
				int rangeUnitType,Unit rangeStoreUnit,UnitDoubleVR rangeRange,
				int speedUnitType,Unit speedStoreUnit,UnitDoubleVR speedRange)
		{
			// Create and add the min and max range fields
			guiUnitDoubleField minFld=newField(rangeUnitType,rangeRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop,rangeStoreUnit,0),minFld));
			guiUnitDoubleField maxFld=newField(rangeUnitType,rangeRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop,rangeStoreUnit,1),maxFld));
			
			// Create and add the maximum speed field
			guiUnitDoubleField speedFld=newField(speedUnitType,speedRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop,speedStoreUnit,2),speedFld));
			
			gb.addRow(new Object[] {getBoldLbl(name),
					Intl.intl("Min:"),minFld,
					Intl.intl("Max:"),maxFld,
					Intl.intl("Max Speed:"),speedFld});
		}
		
		private static guiUnitDoubleField newField(int unitType,UnitDoubleVR range)
		{
			guiUnitDoubleField fld=new MerlinUDF(unitType,range);
			fld.setColumns(7);
			return fld;
		}
		
		private static guiLabel getBoldLbl(String text)
		{
			return new guiLabel("<html><b>"+text+"</b></html>");
		}
		
		@Override
		public void bind(Collection<ICompElement> objs)
		{
			// Bind only the cameras
			objs=new ArrayList<ICompElement>(MerlinUtil.flatten(objs,Camera.class));
			
			// Only the cameras flattened out of the selection are bound.
			super.bind(objs);
			d_boundObjs=objs;
			updateEnabled();
		}
		
		@Override
		public void release()
		{
			super.release();
			d_boundObjs=Collections.emptyList();
		}
		
		@Override
		public void update(Events events)
		{
			super.update(events);
			updateEnabled();
		}
		
		private void updateEnabled()
		{
			Object oval=Composite.getProperty(Camera.PROP_SECURITY,d_boundObjs);
			// The limits are enabled when every camera is a security camera, or when the flag
			// differs across the selection.
			setEnabled(oval instanceof Boolean&&((Boolean)oval).booleanValue()||oval==ICompElement.NON_UNIFORM);
		}
	}
	private static class CameraRangeProp extends DefProp<ICompElement,UnitDouble>
	{
		private final int d_ix;
		private final Unit d_storeUnit;
		
		public CameraRangeProp(Prop<Camera.PTZSpec> prop,Unit storeUnit,int ix)
		{
			super(prop);
			d_storeUnit=storeUnit;
			d_ix=ix;
		}
		
		private static double[] asList(Camera.PTZSpec range)
		{
			return new double[] {range.rangeMin,range.rangeMax,range.maxSpeed};
		}
		private static Camera.PTZSpec newSpec(double[] list)
		{
			return new Camera.PTZSpec(list[0],list[1],list[2]);
		}
		
		@Override
		protected Object get(EvdatorData md,Object prop,ICompElement obj)
		{
			// Non-camera objects report NOT_SUPPORTED here and are skipped by set().
			if(!(obj instanceof Camera))
				return ICompElement.NOT_SUPPORTED;
			
			@SuppressWarnings("unchecked") Prop<Camera.PTZSpec> rprop=(Prop<Camera.PTZSpec>)prop;
			Camera cam=(Camera)obj;
			Camera.PTZSpec spec=cam.get(rprop);
			// Index 0 is the minimum, 1 the maximum and 2 the maximum speed, all read in the
			// stored unit. Tilt, for example, is stored in radians while its field limits the
			// entry to -90 to 90 degrees.
			return new UnitDouble(asList(spec)[d_ix],d_storeUnit);
		}
		
		@Override
		protected void set(EvdatorData md,Object prop,ICompElement obj,UnitDouble newVal)
		{
			if(!(obj instanceof Camera))
				return;
			
			@SuppressWarnings("unchecked") Prop<Camera.PTZSpec> rprop=(Prop<Camera.PTZSpec>)prop;
			Camera cam=(Camera)obj;
			Camera.PTZSpec spec=cam.get(rprop);
			// Only the indexed component is replaced, and the other two are kept from the current
			// spec.
			double[] newSpecList=asList(spec);newSpecList[d_ix]=newVal.getValue(d_storeUnit);
			Camera.PTZSpec newSpec=newSpec(newSpecList);
			// An unchanged spec is not written back.
			if(spec.equals(newSpec))
				return;
			cam.set(rprop,newSpec);
		}
	}
	
	// Horizontal panel
	private static class RampSect extends EditorPanel
	{
		private static final long serialVersionUID = 8041411753500460637L;
		public RampSect()
		{
			// Create the controls
			guiDoubleField fldSlope=new guiDoubleField();
			fldSlope.setEditable(false);
			addConnection(new DoublePropConn(new DefProp<>(SchematicCorridor.SLOPE),fldSlope));
			guiUnitDoubleField fldSlopeAngle=new MerlinUDF(UnitSystem.ANGLE);
			fldSlopeAngle.setEditable(false);
			addConnection(new SlopeAngleConn(fldSlopeAngle));
			guiUnitDoubleField fldLen=new MerlinUDF(UnitSystem.LENGTH);
			fldLen.setEditable(false);
			addConnection(new UDPropConnection(new DefProp<>(SchematicCorridor.LENGTH),fldLen));
			
			// Create the layout
			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=1;
			gb.addRow(new Object[] {Intl.intl("Incline Angle:"),fldSlopeAngle});
			gb.addRow(new Object[] {Intl.intl("Incline (rise/run):"),fldSlope});
			gb.addRow(new Object[] {Intl.intl("Length:"),fldLen});
		}
		
		private static class SlopeAngleConn extends UDPropConnection
		{
			public SlopeAngleConn(guiUnitDoubleField field)
			{
				super(new DefProp<>(SchematicCorridor.SLOPE),field);
			}
			@Override
			public void initFromVal(Object val,guiValueField<UnitDouble> comp)
			{
				// Only a plain Double is converted, and any other value reaches the field as it
				// is.
				if(val instanceof Double)
					val=getSlopeAngle(((Double)val).doubleValue());
				super.initFromVal(val,comp);
			}
		}
		
		public static UnitDouble getSlopeAngle(double slope)
		{
			if(Double.isNaN(slope))
				return new UnitDouble(slope,SI.RADIAN);
			else
			{
				// A rise/run slope becomes an angle. A slope of 1 gives atan(1) ≈ 0.785 rad (45°),
				// and 0.5 gives ≈ 0.464 rad (about 26.6°). NaN is returned unchanged as NaN
				// radians.
				double slopeAngle=Math.atan(slope);
				return new UnitDouble(slopeAngle,SI.RADIAN);
			}
		}
	}
	
	// Horizontal panel
	private static class StairSect extends EditorPanel
	{
		private static final long serialVersionUID = -5785590882396541290L;
		public StairSect()
		{
			// Create the riser field
			guiUnitDoubleField fldRiser=new MerlinUDF(UnitSystem.SHORT_LENGTH);
			IPropConnection connRiser=new UDPropConnection(new DefProp<>(SchematicStair.TREAD_RISE),fldRiser);
			this.addConnection(connRiser);
			
			// Create the tread field
			guiUnitDoubleField fldTread=new MerlinUDF(UnitSystem.SHORT_LENGTH);
			IPropConnection connTread=new UDPropConnection(new DefProp<>(SchematicStair.TREAD_RUN),fldTread);
			this.addConnection(connTread);
			
			guiUnitDoubleField fldLen=new MerlinUDF(UnitSystem.LENGTH);
			fldLen.setEditable(false);
			this.addConnection(new UDPropConnection(new DefProp<>(SchematicCorridor.LENGTH),fldLen));
			
			// Create the layout
			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=1;
			gb.addRow(new Object[] {Intl.intl("Riser:"),fldRiser});
			gb.addRow(new Object[] {Intl.intl("Tread:"),fldTread});
			gb.addRow(new Object[] {Intl.intl("Length:"),fldLen});
		}
	}
	
	// Horizontal panel
	private static class BoundsSect extends EditorPanel
	{
		private static final long serialVersionUID = -6736958249381526284L;
		private final guiTextField d_xBoundsFld;
		private final guiTextField d_yBoundsFld;
		private final guiTextField d_zBoundsFld;
		
		private volatile Thread d_lastUpdaterThread=null;
		
		public BoundsSect()
		{
			// Set the preferred size
			setPreferredSize(new Dimension(150,70));
			
			// Create the x/y/z extent text fields
			d_xBoundsFld=new guiTextField();
			d_yBoundsFld=new guiTextField();
			d_zBoundsFld=new guiTextField();
			d_xBoundsFld.setEditable(false);
			d_yBoundsFld.setEditable(false);
			d_zBoundsFld.setEditable(false);
			
			// Enlarge the size of the text fields
			Dimension preferredSize=d_xBoundsFld.getPreferredSize();
			// All three bounds fields share one Dimension, enlarged 1.3 times, for example 100 px
			// becomes 130 px.
			preferredSize.width=(int)(preferredSize.width*1.3);
			d_xBoundsFld.setPreferredSize(preferredSize);
			d_yBoundsFld.setPreferredSize(preferredSize);
			d_zBoundsFld.setPreferredSize(preferredSize);
			
			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=3;
			gb.addRow(new Object[] {Intl.intl("X Bounds:"),d_xBoundsFld,Double.valueOf(1.0),0});
			gb.addRow(new Object[] {Intl.intl("Y Bounds:"),d_yBoundsFld,Double.valueOf(1.0),0});
			gb.addRow(new Object[] {Intl.intl("Z Bounds:"),d_zBoundsFld,Double.valueOf(1.0),0});
			
			// Add the updater
			addConnection(new Updater());
		}
		
		public void addToLayout(GridBagHelper gb)
		{
			// Add a more condensed panel to another layout
			gb.pushSpacing(gb.colSpace,3);
			gb.addRow(new Object[] {Intl.intl("X Bounds:"),d_xBoundsFld,Double.valueOf(1.0),0});
			gb.addRow(new Object[] {Intl.intl("Y Bounds:"),d_yBoundsFld,Double.valueOf(1.0),0});
			gb.addRow(new Object[] {Intl.intl("Z Bounds:"),d_zBoundsFld,Double.valueOf(1.0),0});
			gb.popSpacing();
		}
		
		private void updateMinMax(Set<ICompElement> objs)
		{
			AABox bb=new AABox();		// handles null case, too
			if(objs!=null)
				for(ICompElement ice:objs)
					if(ice instanceof IMerlinGeomSrc)
					{
						// Boxes are added only for geometry sources, and all other selected
						// objects are ignored.
						AABox box=((IMerlinGeomSrc)ice).getBounds();
						bb.add(box);
					}
			
			// Pre-compute common data
			Unit u=Geometry.LENGTH_UNIT;
			Point3d boundsMin=bb.getMin(),boundsMax=bb.getMax();
			final UnitSystem us=EvdatorApp.getApp().getUnitSystem();
			final Unit length=us.getLength();
			
			BiFunction<Double,Double,String> formatBounds=(Double min,Double max)->{
				// A minimum above the maximum shows as unknown. A span of Double.MAX_VALUE or
				// more, including infinite bounds, shows as infinite. Otherwise both ends are
				// converted from the geometry unit to the display length unit with two decimals,
				// for example "1.50 m, 4.25 m".
				if(min>max)
					return Intl.intl("<unknown>");
				else if(max-min>=Double.MAX_VALUE)
					return Intl.intl("<infinite>");
				return String.format("%1.2f %s, %1.2f %s",
						UnitDouble.convert(min,u,length),length,
						UnitDouble.convert(max,u,length),length);
			};
			
			TriConsumer<guiTextField,Double,Double> updateFld=(fld,min,max)->{
				String boundsStr=formatBounds.apply(min,max);
				fld.setText(boundsStr);
				fld.setToolTipText(boundsStr);
				// The caret moves to 0 so that the start of long text stays visible.
				fld.setCaretPosition(0);
			};
			updateFld.accept(d_xBoundsFld,boundsMin.x,boundsMax.x);
			updateFld.accept(d_yBoundsFld,boundsMin.y,boundsMax.y);
			updateFld.accept(d_zBoundsFld,boundsMin.z,boundsMax.z);
		}
		private class Updater implements IPropConnection
		{
			@Override
			public void bind(Collection<ICompElement> objs)
			{
				// Call the update method to trigger work
				update(null);
			}
			
			@Override
			public void commit()
			{/*don't need to commit anything*/}
			
			@Override
			public void release()
			{
				// Trigger the updater thread to shutdown
				d_lastUpdaterThread=null;
			}
			
			@Override
			public void update(Events events)
			{
				// Create the updater thread
				d_lastUpdaterThread=new Thread(new PropUpdater());
				// The new thread takes over at once, and any older thread still waiting will quit.
				d_lastUpdaterThread.start();
			}
		}
		/**
		 * Every update starts a new thread, and only the most recently started one does any work.
		 * Older threads see that d_lastUpdaterThread no longer points to them and quit. release()
		 * sets the field to null, so every thread still pending quits as well.
		 */
		private class PropUpdater implements Runnable
		{
			public PropUpdater()
			{/*nothing to do*/}
			
			@Override
			public void run()
			{
				// If a newer updater was started then don't process it here
				if(d_lastUpdaterThread!=Thread.currentThread())
					return;
				
				// The bounds are computed on the event thread from the current application
				// selection, not from the objects handed to bind. That holds for the copy shown in
				// the "Additional Info" dialog too.
				EventQueue.invokeLater(new Runnable(){
					@Override
					public void run()
					{
						MerlinSelectionModel sel=EvdatorApp.getApp().getData().selection;
						Set<ICompElement> objs=sel.getSelected(ICompElement.class);
						updateMinMax(objs);
					}
				});
			}
		}
	}
	
	// Horizontal panel
	private static class RoomInfoSect extends EditorPanel
	{
		private static final long serialVersionUID = -7471856652914712994L;
		private final guiUnitDoubleField d_fldArea;
		private final guiUnitDoubleField d_fldVolume;
		private final guiUnitDoubleField d_fldHeight;
		
		private volatile Thread d_lastUpdaterThread=null;
		
		private final guiLabel d_labArea=guiUtil.lbl(Intl.intl("Area:"),Intl.intl("The total floor area of the selection."));
		private final guiLabel d_labVolume;
		private final guiLabel d_labHeight;

		public RoomInfoSect()
		{
			// Create the area display
			d_fldArea=new MerlinUDF(UnitSystem.AREA);
			d_fldArea.setEditable(false);
			
			// Create the volume display
			d_labVolume=guiUtil.lbl(Intl.intl("Volume:"),Intl.intl("The total volume of the selection."));
			d_fldVolume=new MerlinUDF(UnitSystem.VOLUME);
			d_fldVolume.setEditable(false);

			// Create the height display
			d_labHeight=guiUtil.lbl(Intl.intl("Height:"),Intl.intl("The level height of the selection."));
			d_fldHeight=new MerlinUDF(UnitSystem.LENGTH);
			d_fldHeight.setEditable(false);
			
			// Enlarge the area, volume and height fields
			Dimension preferredSize=d_fldArea.getPreferredSize();
			// The area, volume and height fields share one Dimension, enlarged 1.15 times, for
			// example 100 px becomes 115 px.
			preferredSize.width=(int)(preferredSize.width*1.15);
			d_fldArea.setPreferredSize(preferredSize);
			d_fldVolume.setPreferredSize(preferredSize);
			d_fldHeight.setPreferredSize(preferredSize);
			
			// Layout with the volume above the area
			guiPanel p=new guiPanel(new GridBagLayout());
			GridBagUtil.add(p,d_labVolume,0,0,1,1,0,6,0,0,0,0.0,0.0,17);
			GridBagUtil.add(p,d_fldVolume,1,0,1,1,0,12,0,0,0,0.0,0.0,17);
			GridBagUtil.add(p,d_labArea,0,1,1,1,3,6,0,0,0,0.0,0.0,17);
			GridBagUtil.add(p,d_fldArea,1,1,1,1,3,12,0,0,0,0.0,0.0,17);
			GridBagUtil.add(p,d_labHeight,0,2,1,1,6,6,0,0,0,0.0,0.0,17);
			GridBagUtil.add(p,d_fldHeight,1,2,1,1,6,12,0,0,0,0.0,0.0,17);
			this.setLayout(new BorderLayout());
			this.add(p,BorderLayout.CENTER);
			
			// Add the updater
			addConnection(new Updater());
			
			// Add the room's height
			addConnection(new UDPropConnection(new DefProp<>(ISchematicRoom.HEIGHT),d_fldHeight));
		}
		
		public void addToLayout(GridBagHelper gb)
		{
			gb.pushSpacing(gb.colSpace,3);
			gb.addRow(new Object[] {d_labArea,d_fldArea,Double.valueOf(1.0),0});
			gb.addRow(new Object[] {d_labVolume,d_fldVolume,Double.valueOf(1.0),0});
			gb.popSpacing();
		}
		
		/**
		 * Accumulates the specified unit double property on the specified objects.
		 * @param prop the property to accumulate
		 * @param objs objects to check
		 * @param defUnit what unit to use if there are none to accumulate
		 */
		private UnitDouble accumulateUD(Object prop,Collection<ICompElement> objs,Unit defUnit)
		{
			UnitDouble udSum=null;
			Collection<ICompElement> dColl=MerlinUtil.flattenComposites(objs);
			for(ICompElement leaf:dColl)
			{
				// This is checked for each leaf so that a superseded or released updater stops
				// early on large selections. The zero it returns is never shown, because run()
				// checks the thread again before posting any result.
				if(d_lastUpdaterThread!=Thread.currentThread())
					return new UnitDouble(0.,defUnit);	// abort
				
				Object property=leaf.getProperty(prop);
				if(property!=null&&property!=ICompElement.NOT_SUPPORTED)
				{
					UnitDouble ud=(UnitDouble)property;
					if(udSum==null)
						udSum=ud;
					else
						udSum=udSum.add(ud);
				}
			}
			if(udSum==null)
				udSum=new UnitDouble(0.,defUnit);
			return udSum;
		}
		
		private class PropUpdater implements Runnable
		{
			private final Collection<ICompElement> d_elements;
			
			public PropUpdater(Collection<ICompElement> elements)
			{
				d_elements=elements;
			}
			
			@SuppressWarnings("resource")
			@Override
			public void run()
			{
				// Get a read lock on the data to ensure that no writes are in progress until done
				EvdatorData vd=EvdatorApp.getAppData();
				// The read lock is held while area and volume are summed so that no write changes
				// the rooms part-way through a sum.
				try(EvdatorData.ReadLock lock=vd.lockRead())
				{
					// Perform the updates
					final UnitSystem us=EvdatorApp.getApp().getUnitSystem();
					// Area and volume are summed over the flattened leaves of the bound objects.
					// Leaves without the property, or reporting NOT_SUPPORTED, are skipped. An
					// empty result becomes zero in the unit system's area or volume unit.
					final UnitDouble area=accumulateUD(ISchematicRoom.AREA,d_elements,us.getUnit(UnitSystem.AREA));
					final UnitDouble volume=accumulateUD(ISchematicRoom.VOLUME,d_elements,us.getUnit(UnitSystem.VOLUME));
					
					// If a newer updater was started then don't do any work here--just quit
					if(d_lastUpdaterThread!=Thread.currentThread())
						return;		// avoid repaints
					
					// Only a thread that is still current after both sums reaches this point, so a
					// slow, outdated computation cannot overwrite newer values. The UI write is
					// queued to the event thread, and the read lock does not cover it.
					EventQueue.invokeLater(()->{
						d_fldArea.setValue(area);
						d_fldVolume.setValue(volume);
					});
				}
			}
		}
		
		private class Updater implements IPropConnection
		{
			private Collection<ICompElement> d_objs;
			
			@Override
			public void update(Events events)
			{
				// Create the updater thread
				d_lastUpdaterThread=new Thread(new PropUpdater(d_objs));
				d_lastUpdaterThread.start();
			}
			
			@Override
			public void bind(Collection<ICompElement> objs)
			{
				// The objects are kept so that later event updates sum the same set.
				d_objs=objs;
				
				// Call the update method to trigger work
				update(null);
			}
			
			@Override
			public void commit()
			{/*don't need to commit anything*/}
			
			@Override
			public void release()
			{
				// Trigger the updater thread to shutdown
				d_objs=Collections.emptyList();
				// Clearing the thread field makes any running PropUpdater abort.
				d_lastUpdaterThread=null;
			}
		}
	}
	
	/**
	 * Provides a button to generate the model from BIM data.
	 */
	private static class GenerateModelSect extends EditorPanel
	{
		private static final long serialVersionUID=-4666497424727293639L;
		
		public GenerateModelSect(boolean global)
		{
			// Create the generate model button
			JButton btn;
			if(global)
				btn=new JButton(GenerateModelFromBIM.UI_HOOK_GLOBAL);
			else
				btn=new JButton(GenerateModelFromBIM.UI_HOOK_CONTEXT);
			
			// Set the layout
			GridBagHelper gb=new GridBagHelper(this);
			gb.addRow(new Object[] {btn,Double.valueOf(1.),0});
		}
	}

	/**
	 * Provides editing options for schematic exit corridors.
	 */
	private static class CorridorSect extends EditorPanel
	{
		private static final long serialVersionUID = 4575635054810992752L;
		
		public CorridorSect()
		{
			// Create the width field
			guiUnitDoubleField fldWidth=new MerlinUDF(UnitSystem.SHORT_LENGTH);
			IPropConnection connWidth=new UDPropConnection(new CorridorDoorWidthProp(),fldWidth);
			this.addConnection(connWidth);
			
			CorridorDoorAction topDoorAction=new CorridorDoorAction(this,Intl.intl("Top Door Properties"),SchematicCorridor.TOP_DOOR);
			HTMLBtn topDoorBtn=new HTMLBtn(Intl.intl("Edit"));
			topDoorBtn.addActionListener(topDoorAction);
			this.addConnection(topDoorAction);
			
			CorridorDoorAction bottomDoorAction=new CorridorDoorAction(this,Intl.intl("Bottom Door Properties"),SchematicCorridor.BOTTOM_DOOR);
			HTMLBtn bottomDoorBtn=new HTMLBtn(Intl.intl("Edit"));
			bottomDoorBtn.addActionListener(bottomDoorAction);
			this.addConnection(bottomDoorAction);
			
			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=1;
			gb.addRow(new Object[] {Intl.intl("Width:"),fldWidth});
			gb.addRow(new Object[] {Intl.intl("Top Door:"),topDoorBtn,0});
			gb.addRow(new Object[] {Intl.intl("Bottom Door:"),bottomDoorBtn,0});
		}
	}
	private static class CorridorDoorWidthProp extends DefProp<ICompElement,UnitDouble>
	{
		public CorridorDoorWidthProp()
		{
			super(SchematicCorridor.WIDTH);
		}
		
		@Override
		protected void saveState(EvdatorData md,Object prop,Collection<? extends ICompElement> objs,UnitDouble newVal)
		{
			// As for doors, undo records only the objects that define the width themselves.
			List<ICompElement> modObjs=CompElementActions.flattenToLocallyDefined(prop,objs);
			Undo.insertUndoEntry_restore(md,theUtil.filter(modObjs,IRestorable.class));
		}
	}		
	private static class CorridorDoorAction implements IPropConnection,ActionListener
	{
		private final Component d_parent;
		private final String d_dlgTitle;
		private final Object d_doorProp;
		private Collection<ICompElement> d_objs;
		
		/**
		 * Constructs the connection to operate on the doors of the specified selection.
		 * @param parent to control dialog
		 * @param dlgTitle to use for the door dialog
		 * @param doorProp to use to decide which door to operate on
		 */
		public CorridorDoorAction(Component parent,String dlgTitle,Object doorProp)
		{
			d_parent=parent;
			d_dlgTitle=dlgTitle;
			d_doorProp=doorProp;
		}
		
		@Override
		public void update(Events events)
		{/*nothing to do*/}
		
		@Override
		public void bind(Collection<ICompElement> objs)
		{
			d_objs=objs;
		}
		
		@Override
		public void release()
		{
			d_objs=null;
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// A click after release does nothing, since there is no selection to edit.
			if(d_objs==null)
				return;		// selection changed
			
			// Create the editor panel
			CorridorDoorPnl pnl=new CorridorDoorPnl(d_doorProp);
			// Each click builds a new panel, and its bind clones the corridors, so a cancelled
			// dialog leaves the corridors unchanged.
			pnl.bind(d_objs);
			
			// Edit the door properties
			guiDialog dlg=new guiDialog(SwingUtilities.getWindowAncestor(d_parent),d_dlgTitle,guiDialog.OK | guiDialog.CANCEL);
			guiPanel mainPanel=dlg.getDialogPane();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(pnl);
			if(dlg.doModal()==guiDialog.OK)
			{
				// Execute the save as an undoable step
				AMerlinOp op=new AMerlinOp(){
					public void run(EvdatorApp app,EvdatorData md)
					{
						try(EvdatorData.WriteLock lock=md.lockWrite())
						{
							Undo.begin(Intl.intl("Edit Door"));
							pnl.save(md,d_objs);
							Undo.end(md);
						}
					}
				};
				// The save runs later through UIHook, under the write lock and as one "Edit Door"
				// undo step. The edited clones are applied to the corridors held in d_objs at that
				// time.
				SwingUtilities.invokeLater(()->UIHook.run(UIHook.getComponent(e),"SelectionEditorPane.CorridorDoorAction.actionPerformed",op,UIHook.NO_ACTION_LOG));
			}
		}
		
		@Override
		public void commit()
		{
			// Changes are processed immediately in this connection's actionPerformed method
		}
	}
	
	/**
	 * Empty panel shown along with the corridor editors.
	 */
	private static class CorridorExtraPnl1 extends EditorPanel
	{
		private static final long serialVersionUID = -1516979897630973821L;
		
		public CorridorExtraPnl1()
		{
			// Set the layout for this panel
			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=1;
		}
	}

	/**
	 * Panel containing miscellaneous properties for corridors and stairs.
	 */
	private static class CorridorExtraPnl2 extends EditorPanel
	{
		private static final long serialVersionUID = 5678849257367198406L;
		public CorridorExtraPnl2()
		{
			/*
			 * Create the controls
			 */
			
			// Create the button
			HTMLBtn extraInfoBtn=new HTMLBtn(Intl.intl("Additional Info"));
			ViewMoreProp vmProp=new ViewMoreProp(extraInfoBtn);
			addConnection(vmProp);
			
			/*
			 * Set the layout
			 */
			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=1;
			gb.addRow(new Object[] {extraInfoBtn,0});
		}
		
		/**
		 * Views the bounds panel and the room info panel inside of a dialog.
		 *
		 */
		private static class ViewMoreProp implements IPropConnection,ActionListener
		{
			private final Component d_parent;
			private Collection<ICompElement> d_objs;
			
			public ViewMoreProp(HTMLBtn btn)
			{
				d_parent=btn;
				btn.addActionListener(this);
			}
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Create the bounds panel and the room info panel
				BoundsSect bounds=new BoundsSect();
				RoomInfoSect roomInfo=new RoomInfoSect();
				
				// Create the dialog
				guiDialog dlg=new guiDialog(SwingUtilities.getWindowAncestor(d_parent),Intl.intl("Stair and Ramp Information"),guiDialog.CLOSE);
				guiPanel mainPnl=dlg.getDialogPane();
				GridBagHelper gb=new GridBagHelper(mainPnl);
				
				gb.addFilledRow(new TitleSeparator(Intl.intl("Bounds")));
				gb.indent();
				bounds.addToLayout(gb);
				
				gb.unindent();
				gb.addFilledRow(new TitleSeparator(Intl.intl("Occupancy")));
				gb.indent();
				roomInfo.addToLayout(gb);
				
				gb.finalizeRows();
				
				// Bind the panels
				bounds.bind(d_objs);
				// Both sections are bound before the dialog opens. Their updaters fill the fields
				// while the dialog is showing.
				roomInfo.bind(d_objs);
				
				dlg.setResizable(true);
				dlg.doModal();
			}
			
			@Override
			public void bind(Collection<ICompElement> objs)
			{
				d_objs=objs;
			}
			
			@Override
			public void commit()
			{/*Nothing to be done here*/}
			
			@Override
			public void release()
			{
				d_objs=null;
			}
			
			@Override
			public void update(Events events)
			{/*Won't be using any events here*/}
		}
	}
}
