package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.devices.ControlValueDevice;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.measurers.AdiabaticSurfTempGasMeasurer;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxGasMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.signals.ISignalSource;
import eltabex.gui.MappedListCellRenderer;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.Sets;

/**
 * Editor for gas-phase point devices that delegates loading, creating, saving and its data panel
 * to one GasPointDeviceDataPanel, while keeping the alarm panel in step with the quantity chosen
 * in that panel's combo box.
 */
public class GasPointDevcEditor extends ADevcEditor<GasPointMeasurer>
{
    private final String                d_desc;
    private final String                d_defName;
    private final GasPointDeviceDataPanel       d_dataPanel;
    /**
     * Quantity given at construction, or null; when set it preselects the combo box and is pushed
     * into the alarm panel.
     */
    private final IQuantity d_fixedMsr;
    public GasPointDevcEditor(PyroMod pyMod, IDevcEditor.Mode mode)
    {
	// Passes a null quantity, so the combo box keeps its own initial selection and the alarm panel
	// follows whatever is selected.
	this(pyMod, Intl.intl("Gas-phase Device"),Intl.intl("GAS"),null,mode);
    }
    public GasPointDevcEditor(PyroMod pyMod, String desc,
	    String defName, IQuantity type, IDevcEditor.Mode mode)
    {
        d_desc = desc;
        d_defName = defName;
        // The same quantity goes both to the data panel, which selects it, and to d_fixedMsr,
        // which the alarm panel later uses.
        d_dataPanel = new GasPointDeviceDataPanel(pyMod, type, mode);
        d_fixedMsr = type;
    }
    @Override
    public String getDefName()
    {
	
        return d_defName;
    }
    @Override
    public String getDesc()
    {
        return d_desc;
    }
    @Override
    public Collection<String> getCustomTypes()
    {
        // A new set is built on each call and filled from the currently selected quantity, so the
        // result changes when the selection changes.
        HashSet<String> types = new HashSet<>();
        GasPointMeasurer.getCustomFDSTypes(d_dataPanel.d_measCombo.getSelectedItem(),types);
        return types;
    }
    @Override
    public Set<String> getFDSPreviewTypes()
    {
        return Sets.<String>fromArrayHS("PROP","DEVC");
    }
    
    @Override  
    public AlarmInfoPanel createAlarmPanel() 
    {	
	// The alarm panel starts with the current combo selection; the listener below keeps it updated
	// on later selection changes.
	AlarmInfoPanel alarmPanel = new AlarmInfoPanel(
		d_dataPanel.d_measCombo.getSelectedItem());
	d_dataPanel.d_measCombo.addItemListener(e-> 
	{
	    // Combo boxes fire both DESELECTED for the old item and SELECTED for the new one, so only
	    // SELECTED is handled to update the panel once per change.
	    if(e.getStateChange()==ItemEvent.SELECTED)
	    {
		alarmPanel.setCurrentMsr(d_dataPanel.d_measCombo.getSelectedItem());
	    }
	});
	// A fixed quantity replaces the initial measure, but later combo changes still reach the alarm
	// panel through the listener.
	if(d_fixedMsr!=null)
	    alarmPanel.setCurrentMsr(d_fixedMsr);
	return alarmPanel;
    }
    
    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor()
    {
        return new FreePointGeomEditor();
    }
    @Override
    public void load(GasPointMeasurer gpm)
    {
        d_dataPanel.load(gpm);
    }
    @Override
    public GasPointMeasurer create()
    {
        // Builds a measurer of the class matching the selected quantity, with an empty name.
        return d_dataPanel.create("");
    }
    @Override
    public void save(GasPointMeasurer msr)
    {
        d_dataPanel.save(msr);
    }
    @Override
    public boolean validateData(Component parent, GasPointMeasurer loadedObj,
            boolean showWarn, boolean allowModify)
    {
        // Validation is done against the quantity selected in the combo box, not the one stored in
        // loadedObj.
        return MsrDeviceEditorUtil.validateData(
                    parent,
                    loadedObj,
                    d_dataPanel.d_measCombo.getSelectedItem(),
                    showWarn,
                    allowModify);
    }
    
    @Override
    public guiPanel getDataPanel() 
    {
	return d_dataPanel;
    }


    /**
     * Form for emissivity and heat transfer coefficient, the heat transfer coefficient field using
     * the unit system's heat transfer coefficient units.
     */
    public static class AdiabaticSurfTempGasProps extends guiPanel
    {

	private static final long serialVersionUID = 6L;
	private ValueField<Double> d_emissivity
	= ValueFields.doubleFld();
private ValueField<UnitDouble> d_heatTransferCoeff
	= ValueFields.udFld(UnitSystem.getSource(UnitSystem.HEAT_TRANSFER_COEFFICIENT));
	
	
	    public AdiabaticSurfTempGasProps() 
	    {
		super();
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(Intl.intl("Emissivity:"), d_emissivity);
		gb.addRow(Intl.intl("Heat Transfer Coefficient"), d_heatTransferCoeff);
		gb.finalizeRows();
		// Loading a freshly built measurer with a null location fills the fields with that class's
		// default values.
		load(new AdiabaticSurfTempGasMeasurer("",null));
	    }
	    
	    public void load(AdiabaticSurfTempGasMeasurer astgm) 
	    { 
		d_emissivity.setValue(astgm.getEmissivity());
		d_heatTransferCoeff.setValue(astgm.getHeatTransferCoeff());
	    }
	    
	    public void save(AdiabaticSurfTempGasMeasurer astgm)
	    { 
		// Writes the field values back unchanged; no range checks are done here.
		astgm.setEmissivity(d_emissivity.getValue());
		astgm.setHeatTransferCoeff(d_heatTransferCoeff.getValue());
	    }
    }
    
    /**
     * @category UI
     */
    public static class ControlValueDeviceProps extends guiPanel
    {
	static final long   serialVersionUID = 1;
	private final guiComboBox<ControlBridge>            d_controlCombo;
	
	/**
	 * Lists only control bridges that are fed by a CustomCtrl or that are math controls; all other
	 * bridges from the manager are filtered out.
	 */
	public static class ControlBridgeComboBox extends PyroComboBox<ControlBridge>
	{
	    static final long serialVersionUID = 1;
	    
	    public ControlBridgeComboBox(ControlMgr mgr)
	    {
		super(mgr,ControlBridge.class);
		setFilter(cb-> isCustomControlBridge(cb) ||
			isMathematicControlBridge(cb));
	    }
	    
	    private static boolean isCustomControlBridge(ControlBridge cb)
	    {
			// A bridge with no input connections is rejected; otherwise only the first connected
			// source is checked, so a bridge whose first source is a CustomCtrl passes regardless
			// of any others.
			if(cb.getInputPin().getConnections().size() > 0)
			{
			    ISignalSource src = 
				cb.getInputPin().getConnectedSources().iterator().next();
			    return src instanceof CustomCtrl;
			}
			else
			   return false; 
	    }
	    
	    private static boolean isMathematicControlBridge(ControlBridge cb)
	    {
		return cb.isMathControl();
	    }


	}
	
	public ControlValueDeviceProps(PyroMod pyMod)
	{
	    setLayout(new GridBagLayout());
	    d_controlCombo =
		    new ControlBridgeComboBox(pyMod.getControls());
	    // Fixing the minimum size to the preferred size stops the grid bag layout from shrinking
	    // the combo box when space is short.
	    d_controlCombo.setMinimumSize(d_controlCombo.getPreferredSize());
	    
	    JButton editControlsBtn = new JButton(Intl.intl("Edit..."));
	    editControlsBtn.addActionListener( e->
	    {
		// After the controls are edited, an empty selection is replaced by the first listed entry
		// when at least one remains, so the device is not left without a control.
		Actions.editControls(d_controlCombo.getSelectedItem());
		if(d_controlCombo.getSelectedItem()==null &&
			d_controlCombo.getItemCount()>0)
		    d_controlCombo.setSelectedIndex(0);
	    });
	    GridBagHelper gbh = new GridBagHelper(this);
	    gbh.addRow(Intl.intl("Control:"), d_controlCombo,editControlsBtn);
	    gbh.finalizeRows();
	}
	
	public void load(ControlValueDevice devc)
	{
	   d_controlCombo.setSelectedItem(devc.getLinkedControl());
	}
	
	public void save(ControlValueDevice devc)
	{
	    devc.setLinkedControl(d_controlCombo.getSelectedItem());
	}
	/**
	 * Runs the base checks first and then requires a selected control; showWarn decides whether a
	 * message is shown and allowModify whether focus moves to the combo box.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
	    if(! super.validateData(showWarn, allowModify))
		return false;
	    else
		if(d_controlCombo.getSelectedItem() == null)
		{
		    if(showWarn)
			guiDialog.showInvalidEntryMessage(this,
				Intl.intl("Please choose a Control."));
		    if(allowModify)
			d_controlCombo.requestFocus();
		    return false;
		}else
		    return true;
	}
    }
    
    private static class ThermocoupleProps extends guiPanel
    {
	private static final long           serialVersionUID = 904712893678455207L;
	
	private ValueField<UnitDouble> d_beadDiam = 
		ValueFields.udFld(UnitSystem.getSource(UnitSystem.SMALL_LENGTH));
	private ValueField<Double> d_emissivity
		= ValueFields.doubleFld();
	private ValueField<UnitDouble> d_beadDensity
		= ValueFields.udFld(UnitSystem.getSource(UnitSystem.DENSITY));
	private ValueField<UnitDouble> d_beadSpecHeat = 
		ValueFields.udFld(UnitSystem.getSource(UnitSystem.SPECIFIC_HEAT));
	
	/**
	 * Builds the four rows in a fixed order and then fills them from a default Thermocouple with a
	 * null location.
	 */
	public ThermocoupleProps()
	{
	    super();
	    GridBagHelper gb = new GridBagHelper(this);
	    gb.addRow(Intl.intl("Bead Diameter:"),d_beadDiam);
	    gb.addRow(Intl.intl("Emissivity:"), d_emissivity);
	    gb.addRow(Intl.intl("Bead Density:"), d_beadDensity);
	    gb.addRow(Intl.intl("Bead Specific Heat:"), d_beadSpecHeat);
	    gb.finalizeRows();
	    load(new Thermocouple("", null));
	}	
	public void load(Thermocouple tc) 
	{ 
	    d_beadDiam.setValue(tc.getBeadDiameter());
	    d_emissivity.setValue(tc.getEmissivity());
	    d_beadDensity.setValue(tc.getBeadDensity());
	    d_beadSpecHeat.setValue(tc.getBeadSpecHeat());
	}
	public void save(Thermocouple tc) 
	{ 
	    tc.setBeadDiameter(d_beadDiam.getValue());
	    tc.setEmissivity(d_emissivity.getValue());
	    tc.setBeadDensity(d_beadDensity.getValue());
	    tc.setBeadSpecHeat(d_beadSpecHeat.getValue());
	}
    }
    
    private static class GaugeHeatFluxGasProps extends guiPanel
    {
	private static final long           serialVersionUID = 904712893678455209L;
	
	private ValueField<UnitDouble> d_gaugeTemperature;
	private ValueField<UnitDouble> d_heatTransferCoeff;
	private guiCheckBox d_enableHeatTransferCoeff = 
		new guiCheckBox(Intl.intl("Enable Heat Transfer Coefficient:"));
	
	public GaugeHeatFluxGasProps()
	{
	    super();
	    
	    d_heatTransferCoeff = ValueFields.udFld(UnitSystem.getSource(UnitSystem.HEAT_TRANSFER_COEFFICIENT));
	    d_gaugeTemperature = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMPERATURE));
	    d_gaugeTemperature.setNullAllowed(true);
	    // A null temperature is displayed and parsed as the alias TMPA, so an empty gauge
	    // temperature is a valid value.
	    ValueFields.getFormat(d_gaugeTemperature).alias(null,"TMPA");
	    d_gaugeTemperature.setValue(null);
	    // The coefficient field starts disabled and is enabled only while the checkbox above it is
	    // selected.
	    d_heatTransferCoeff.setEnabled(false);
	    
	    d_enableHeatTransferCoeff.addChangeListener((ChangeEvent evt)->
	    {
		d_heatTransferCoeff.setEnabled(
			d_enableHeatTransferCoeff.isSelected()
			);
	    });
	    
	    GridBagHelper gb = new GridBagHelper(this);
	    gb.addRow(Intl.intl("Gauge Temperature:"), d_gaugeTemperature,0);
	    gb.addRow(d_enableHeatTransferCoeff,d_heatTransferCoeff,0);
	    gb.finalizeRows();
	    load(new GaugeHeatFluxGasMeasurer("", null));
	}	
	/**
	 * A null coefficient unchecks the box and puts 0 in SI units into the field, so the field
	 * holds a value if the user enables it later.
	 */
	public void load(GaugeHeatFluxGasMeasurer ghfg) 
	{
	    d_gaugeTemperature.setValue(ghfg.getGaugeTemperature());
	    d_heatTransferCoeff.setValue(ghfg.getHeatTransferCoefficient());
	    
	    boolean isNull = (d_heatTransferCoeff.getValue()==null);
	    d_enableHeatTransferCoeff.setSelected(!isNull);
	    
	    if(isNull)
		d_heatTransferCoeff.setValue(
			new UnitDouble(0, SIUS.unit(UnitSystem.HEAT_TRANSFER_COEFFICIENT)));
	}
	/**
	 * When the box is unchecked, null is saved whatever the field shows; for example, the 0 placed
	 * there by load is never written back.
	 */
	public void save(GaugeHeatFluxGasMeasurer ghfg)
	{ 
	    ghfg.setGaugeTemperature(d_gaugeTemperature.getValue());
	    ghfg.setHeatTransferCoefficient(d_enableHeatTransferCoeff.isSelected() ?
		    d_heatTransferCoeff.getValue() : null);    
	}
    }
    
    private static class FEDMeasureProps extends guiPanel
    {
	private static final long 		serialVersionUID = 904712039286455207L;
	/**
	 * Offers activity levels 1, 2 and 3, and the combo index is always the level minus one.
	 */
	private final guiComboBox<Integer> d_activityCombo = 
		new guiComboBox<Integer>(new Integer[] {1, 2, 3});
	
	public FEDMeasureProps()
	{
	    super();
	    d_activityCombo.setRenderer(new MappedListCellRenderer<Integer>( activity ->
	    {
		if(activity == null)
		    return "";
		else
		switch(activity)	
		{
		case 1:
		    return Intl.intl("Rest");
		case 2:
		    return Intl.intl("Light Activity");
		case 3:
		    return Intl.intl("Heavy Activity");
		default:
		    // Values other than 1, 2 or 3 are shown as Light Activity.
		    return Intl.intl("Light Activity");
		}
	    }));
	    d_activityCombo.setMinimumSize(d_activityCombo.getPreferredSize());
	    // Level 2 is selected first but is replaced by the default FEDMeasurer's level in the load
	    // call below.
	    d_activityCombo.setSelectedItem(2);
	    
	    GridBagHelper gb = new GridBagHelper(this);
	    gb.addRow(Intl.intl("Activity Level:"), d_activityCombo);
	    gb.finalizeRows();
	    load(new FEDMeasurer("",null));	    
	}
	
	/**
	 * A level of 3 selects index 2; a level outside 1 to 3 gives an index outside the list.
	 */
	public void load(FEDMeasurer fm) 
	{ 
	    d_activityCombo.setSelectedIndex(fm.getActivityLevel()-1);
	}
	
	public void save(FEDMeasurer fm)
	{ 
	    // The reverse of load: index 0 saves level 1 and index 2 saves level 3.
	    fm.setActivityLevel(d_activityCombo.getSelectedIndex()+1);
	}
    }
    
    /**
     * Holds a quantity combo box and four property subpanels, showing only the subpanel that
     * matches the selected quantity; load, create and save choose a branch by measurer class or
     * selected quantity.
     */
    public static class GasPointDeviceDataPanel extends guiPanel
    {
	private static final long           serialVersionUID =
        3844599879929888196L;
	
	/**
	 * CREATE or EDIT; decides whether the quantity combo box may be changed after loading.
	 */
	private final IDevcEditor.Mode        d_mode;
	private final DeviceManager         d_mgr;
	private final QuantityComboBox      d_measCombo;
	private final ThermocoupleProps     d_thermocouplePanel;
	private final GaugeHeatFluxGasProps d_gaugeHeatFluxGasPanel;
	private final AdiabaticSurfTempGasProps d_AdiabaticSurfTempGasPanel;
	private final FEDMeasureProps d_FEDMeasurePanel;

    public GasPointDeviceDataPanel(
	    PyroMod       pyMod,
	    IQuantity defType, 
	    IDevcEditor.Mode mode)
    {
        d_mgr = pyMod.getDevices();
        d_mode = mode;
        setLayout(new GridBagLayout());

        // Lists quantities of the gas point output type and quantity type, from which each
        // measurer subclass is chosen.
        d_measCombo = new QuantityComboBox(
        	GasPointMeasurer.getOutputType(),
        	new QuantityType[] {GasPointMeasurer.getQuantityType()});
        
        
        d_thermocouplePanel = new ThermocoupleProps();
        d_gaugeHeatFluxGasPanel = new GaugeHeatFluxGasProps();
        d_AdiabaticSurfTempGasPanel = new AdiabaticSurfTempGasProps();
        d_FEDMeasurePanel = new FEDMeasureProps();
        
        d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());        
        // The listener is added before the default quantity is selected, so choosing defType
        // already updates the visible subpanel.
        d_measCombo.addItemListener(e -> updateCardSelect());
        
        if(defType!=null)
            d_measCombo.setSelectedItem(defType);
        // In edit mode the quantity starts locked; load may unlock it again for plain gas point
        // measurers.
        if(mode==IDevcEditor.Mode.EDIT)
    	    d_measCombo.setEnabled(false);
        
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(Intl.intl("Quantity:"), d_measCombo,0);
        gb.addRow(d_thermocouplePanel,0,1);
        gb.addRow(d_gaugeHeatFluxGasPanel,0,1);
        gb.addRow(d_AdiabaticSurfTempGasPanel,0,1);
        gb.addRow(d_FEDMeasurePanel,0,1);
        gb.finalizeRows();
        // Called once more after layout so the first visibility matches the selection even if no
        // item event fired.
        updateCardSelect();
    }
	
	/**
	 * Shows at most one subpanel, the one whose quantity equals the selection, then packs the
	 * window to the new size; it expects a non-null selection.
	 */
	private void updateCardSelect()
	{
	    IQuantity sel = d_measCombo.getSelectedItem();
	    
	    d_thermocouplePanel.setVisible(sel.get().equals(Quantity.THERMOCOUPLE));
	    d_gaugeHeatFluxGasPanel.setVisible(sel.get().equals(Quantity.GAUGE_HEAT_FLUX_GAS));
	    d_AdiabaticSurfTempGasPanel.setVisible(sel.get().equals(Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS));
	    d_FEDMeasurePanel.setVisible(sel.get().equals(Quantity.FED));
	    
	    PyroGuiUtil.pack(this);
	}
	
	public void load(GasPointMeasurer gpm)
	{
	    // The combo box may change only in create mode; in edit mode a subtype measurer keeps its
	    // quantity locked.
	    boolean       enableCombo = (d_mode == IDevcEditor.Mode.CREATE);
	    Predicate<Quantity> msrFilter = d_measCombo.getFilter();
	    
	    if(gpm instanceof Thermocouple)
	    {    
		Thermocouple tc = (Thermocouple) gpm;
		d_thermocouplePanel.load(tc);
		d_measCombo.setEnabled(enableCombo);
	    }
	    else if(gpm instanceof GaugeHeatFluxGasMeasurer)
	    {
		GaugeHeatFluxGasMeasurer ghfgm = (GaugeHeatFluxGasMeasurer) gpm;
		d_gaugeHeatFluxGasPanel.load(ghfgm);
		d_measCombo.setEnabled(enableCombo);
	    }
	    else if(gpm instanceof AdiabaticSurfTempGasMeasurer)
	    {
		AdiabaticSurfTempGasMeasurer astgm = (AdiabaticSurfTempGasMeasurer) gpm;
		d_AdiabaticSurfTempGasPanel.load(astgm);
		d_measCombo.setEnabled(enableCombo);
	    }
	    else if(gpm instanceof FEDMeasurer)
	    {
		FEDMeasurer fedm = (FEDMeasurer) gpm;
		d_FEDMeasurePanel.load(fedm);
		d_measCombo.setEnabled(enableCombo);
	    }
	    else if(d_mode == IDevcEditor.Mode.EDIT) //load Gas Point
	    {
		//prevent changing into other Gas Point types in edit mode
		Predicate<Quantity> reject =
			Filters.reject(new Quantity[]
				{Quantity.THERMOCOUPLE,
				Quantity.GAUGE_HEAT_FLUX_GAS,
				Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS,
				Quantity.FED
				});
		// The exclusion is combined with the existing filter, so both must accept a quantity for
		// it to be listed.
		msrFilter = msrFilter.and(reject);
		d_measCombo.setEnabled(true);
	    }
	    // Selecting the item may fire the listener; the explicit updateCardSelect below covers the
	    // case where the selection stays the same and no event fires.
	    d_measCombo.setSelectedItem(gpm.getQuantity());
	    d_measCombo.setFilter(msrFilter);
	    updateCardSelect();
	}
	
	/**
	 * Each branch builds a new point at a FreePointLoc; only the plain GasPointMeasurer keeps the
	 * selected quantity as data, as the subclasses get their quantity from their class.
	 */
	public GasPointMeasurer create(String name)
	{
	    if(d_measCombo.getSelectedItem().get().equals(Quantity.THERMOCOUPLE))
	    {
		return new Thermocouple(name, new FreePointLoc());
	    }
	    else if(d_measCombo.getSelectedItem().get().equals(Quantity.GAUGE_HEAT_FLUX_GAS))
	    {
		return new GaugeHeatFluxGasMeasurer(name, new FreePointLoc());
	    }
	    else if(d_measCombo.getSelectedItem().get().equals(Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS))
	    {
		return new AdiabaticSurfTempGasMeasurer(name, new FreePointLoc());
	    }
	    else if(d_measCombo.getSelectedItem().get().equals(Quantity.FED))
	    {
		return new FEDMeasurer(name,new FreePointLoc());
	    }
	    return new GasPointMeasurer(
		    name,
		    d_measCombo.getSelectedItem(),
		    new FreePointLoc());
	}
	
	public void save(GasPointMeasurer msr)
	{
	    // Each subtype branch copies its subpanel values; the asserts check, only when assertions
	    // are enabled, that the combo box still shows the matching quantity.
	    if(msr instanceof Thermocouple)
	    {
		assert(d_measCombo.getSelectedItem().get().equals(Quantity.THERMOCOUPLE));
		Thermocouple tc = (Thermocouple) msr;
		d_thermocouplePanel.save(tc);
	    }
	    else if(msr instanceof GaugeHeatFluxGasMeasurer)
	    {
		assert(d_measCombo.getSelectedItem().get().equals(Quantity.GAUGE_HEAT_FLUX_GAS));
		GaugeHeatFluxGasMeasurer ghfg = (GaugeHeatFluxGasMeasurer) msr;
		d_gaugeHeatFluxGasPanel.save(ghfg);
	    }
	    else if(msr instanceof AdiabaticSurfTempGasMeasurer)
	    {
		assert(d_measCombo.getSelectedItem().get().equals(Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS));
		AdiabaticSurfTempGasMeasurer astgm = (AdiabaticSurfTempGasMeasurer) msr;
		d_AdiabaticSurfTempGasPanel.save(astgm);
	    }
	    else if(msr instanceof FEDMeasurer)
	    {
		assert(d_measCombo.getSelectedItem().get().equals(Quantity.FED));
		FEDMeasurer fedm = (FEDMeasurer) msr;
		d_FEDMeasurePanel.save(fedm);
	    }
	    else
	    {   //Reaches here for a plain gas point measurer
		// For a plain measurer the quantity may have changed in edit mode, so it is stored
		// together with the unit the application's current unit system gives for that quantity's
		// unit type.
		IQuantity     newMsr   = d_measCombo.getSelectedItem();
		
		UnitSystem us = EltaBex.getApp().getUnitSystem();
		
		Unit newUnit = us.getUnit(newMsr.get().unitType);
		
		msr.setQuantity(newMsr,newUnit);
	    }
	}
    }

}
