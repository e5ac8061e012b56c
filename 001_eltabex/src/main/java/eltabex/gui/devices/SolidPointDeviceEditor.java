/*
 * Edits a solid-phase point device through one data panel whose quantity combo box drives
 * everything else. Changing the selection shows the matching property sub-panel: gauge heat flux,
 * pressure coefficient or surface depth, or none of them. create() builds the measurer subclass
 * that fits the selected quantity, load() fills the sub-panels from an existing measurer and
 * narrows the combo in edit mode, and save() writes panel values back. The outer editor methods
 * read the same combo directly, so alarm info, custom types and validation all follow the current
 * selection.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.AttachedPointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Filters;
import melvotra.util.Sets;

public class SolidPointDeviceEditor extends ADevcEditor<SolidPointMeasurer>
{

    /**
     * Holds all editing state; the outer methods reach into its private combo, which works because
     * the panel is a non-static inner class.
     */
    private final SolidPointDeviceDataPanel d_dataPanel;

    public SolidPointDeviceEditor(PyroMod pyMod, IDevcEditor.Mode mode)
    {
        d_dataPanel = new SolidPointDeviceDataPanel(pyMod, mode);
    }

    @Override
    public String getDesc()
    {
        return Intl.intl("Solid-phase Device");
    }

    @Override
    public String getDefName()
    {
        return Intl.intl("SOLID");
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor()
    {
        return new AttachedPointGeomEditor();
    }

    @Override
    public AlarmInfoPanel createAlarmPanel()
    {
        // The alarm panel starts from the current selection and then follows the combo through a
        // listener. Each call adds one more listener, so panels from earlier calls keep being
        // updated too.
        final AlarmInfoPanel alarmPanel = new AlarmInfoPanel(d_dataPanel.d_measCombo.getSelectedItem());
        d_dataPanel.d_measCombo.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                alarmPanel.setCurrentMsr(d_dataPanel.d_measCombo.getSelectedItem());
            }
        });
        return alarmPanel;
    }

    @Override
    public Collection<String> getCustomTypes()
    {
        HashSet<String> types = new HashSet<>();
        // The set is filled from the selected quantity only; using a HashSet means a type added
        // twice is returned once.
        SolidPointMeasurer.getCustomFDSTypes(d_dataPanel.d_measCombo.getSelectedItem(), types);
        return types;
    }

    @Override
    public Set<String> getFDSPreviewTypes()
    {
        // These preview types are fixed and do not depend on the selected quantity.
        return Sets.fromArrayHS(new String[] { "PROP", "DEVC" });
    }

    @Override
    public SolidPointMeasurer create()
    {
        return d_dataPanel.create();
    }

    @Override
    public void load(SolidPointMeasurer spm)
    {
        d_dataPanel.load(spm);
    }

    @Override
    public void save(SolidPointMeasurer msr)
    {
        d_dataPanel.save(msr);
    }

    @Override
    public guiPanel getDataPanel()
    {
        return d_dataPanel;
    }
    
    @Override
    public boolean validateData(Component parent, SolidPointMeasurer loadedObj, boolean showWarn, boolean allowModify) 
    {
        // Validation is given the combo's current selection, so it judges the user's choice
        // against the loaded object rather than the object's stored quantity.
        return MsrDeviceEditorUtil.validateData(parent, loadedObj, d_dataPanel.d_measCombo.getSelectedItem(),
                showWarn, allowModify);
    }

    // ///////////////////////////////////////
    // Inner Classes
    // ///////////////////////////////////////

    public class SolidPointDeviceDataPanel extends guiPanel
    {

        private static final long serialVersionUID = 1726105864786556448L;
        private final IDevcEditor.Mode d_mode;
        private final DeviceManager d_mgr;
        private final QuantityComboBox d_measCombo;
        private final GuageHeatFluxProps d_heatFluxPanel;
        private final PressureCoeffProps d_pressCoeffPanel;
        private final DepthProps d_surfDepthPanel;
        private static final String SURFACE_DEPTH = "SURFACE_DEPTH";

        @SuppressWarnings("unchecked")
        public SolidPointDeviceDataPanel(PyroMod pyMod, IDevcEditor.Mode mode)
        {
            d_mgr = pyMod.getDevices();
            d_mode = mode;

            setLayout(new GridBagLayout());
            // The combo is limited to the solid-point output type and a single quantity type.
            d_measCombo = new QuantityComboBox(SolidPointMeasurer.getOutputType(),
                    new QuantityType[] { SolidPointMeasurer.getQuantityType() });
            d_heatFluxPanel = new GuageHeatFluxProps();
            d_pressCoeffPanel = new PressureCoeffProps();
            // Depth defaults to 0 m until load() supplies a stored depth.
            d_surfDepthPanel = new DepthProps(new UnitDouble(0, SI.METER));

            // Pinning the minimum size to the preferred size keeps GridBagLayout from squeezing
            // the combo when the panel is packed.
            d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());
            d_measCombo.addItemListener(new ItemListener() 
            {

                @Override
                public void itemStateChanged(ItemEvent arg0) 
                {
                    updateCardSelect();
                }
                
            });

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Quantity:"), d_measCombo, 0);
            gb.addRow(d_heatFluxPanel, 0);
            gb.addRow(d_pressCoeffPanel, 0);
            gb.addRow(d_surfDepthPanel, 0);
            gb.finalizeRows();
            
            // Called once here so that, before any load(), only the sub-panel matching the default
            // selection is visible.
            updateCardSelect();
        }
        
        /**
         * Calls sel.get() on the selection, so a quantity must always be selected. Inside-wall
         * temperature and solid density share the depth sub-panel; any other quantity hides all
         * three sub-panels. The pack afterwards resizes the window to the visible rows.
         */
        private void updateCardSelect() {
            
            IQuantity sel = d_measCombo.getSelectedItem();
            
            d_heatFluxPanel.setVisible(sel.get().equals(Quantity.GAUGE_HEAT_FLUX));
            d_pressCoeffPanel.setVisible(sel.get().equals(Quantity.PRESSURE_COEFFICIENT));
            d_surfDepthPanel.setVisible(sel.get().equals(Quantity.INSIDE_WALL_TEMPERATURE) 
                    || sel.get().equals(Quantity.MATL_SOLID_DENSITY));
            PyroGuiUtil.pack(this);
        }

        public void load(SolidPointMeasurer spm)
        {
            // True only in CREATE mode, so the gauge, pressure and inner-temperature branches lock
            // the combo when editing.
            boolean enableCombo = d_mode == IDevcEditor.Mode.CREATE; // cannot change type of edited devices
            // The combo's existing filter is narrowed with and(), never replaced, so earlier
            // restrictions still apply.
            Predicate<Quantity> msrFilter = d_measCombo.getFilter();

            // Dispatch is on the runtime class of the device. Each of these branches fills only
            // its own sub-panel; the other sub-panels keep whatever values they already held.
            if (spm instanceof GaugeHeatFluxMeasurer)
            {
                d_heatFluxPanel.setTemp(((GaugeHeatFluxMeasurer) spm).getGaugeTemperature());
                d_heatFluxPanel.setEmiss(((GaugeHeatFluxMeasurer) spm).getGaugeEmissivity());
                d_heatFluxPanel.setCoeff(((GaugeHeatFluxMeasurer) spm).getHeatTransferCoefficient());
                d_measCombo.setEnabled(enableCombo);
            }
            else if (spm instanceof PressureCoeffMeasurer)
            {
                d_pressCoeffPanel.setVel(((PressureCoeffMeasurer) spm).getCharacteristicVel());
                d_measCombo.setEnabled(enableCombo);
            }
            else if (spm instanceof InnerTempMeasurer)
            {
                d_surfDepthPanel.setDepth(((InnerTempMeasurer) spm).getDepth());
                d_measCombo.setEnabled(enableCombo);
            }
            else if (spm instanceof SolidDensityMeasurer)
            {
                d_surfDepthPanel.setDepth(((SolidDensityMeasurer) spm).getDepth());

                // A solid-density device keeps the combo's enabled state unchanged; in EDIT mode
                // it may only switch among solid-density quantities.
                if (d_mode == IDevcEditor.Mode.EDIT)
                {
                    msrFilter = msrFilter.and(SolidDensityMeasurer.getQuantityFilter());
                }
            }
            else
            {
                // In EDIT mode a plain device gets an enabled combo that excludes the specialised
                // quantities. In CREATE mode this branch leaves the filter and the enabled state
                // as they are.
                if (d_mode == IDevcEditor.Mode.EDIT)
                {
                    // if in edit mode need to filter out surface-type quantities..prevents
                    // switching geometric device into surface based device...cannot allow..
                    Set<Quantity> invalidMsrs = EnumSet.of(Quantity.GAUGE_HEAT_FLUX, Quantity.PRESSURE_COEFFICIENT,
                            Quantity.INSIDE_WALL_TEMPERATURE);
                    msrFilter = msrFilter.and(Filters.reject(invalidMsrs));

                    // Negating the solid-density filter stops a plain device from being turned
                    // into a solid-density one, which save() could not do.
                    msrFilter = msrFilter.and(SolidDensityMeasurer.getQuantityFilter().negate());
                    d_measCombo.setEnabled(true);
                }
            }

            // The stored quantity is selected before the narrowed filter is applied.
            // updateCardSelect() is then called explicitly, so the visible sub-panel matches the
            // device whether or not the selection fired the listener.
            d_measCombo.setSelectedItem(spm.getQuantity());
            d_measCombo.setFilter(msrFilter);
            updateCardSelect();
        }

        /**
         * The selected quantity picks the subclass; any quantity not tested here falls through to
         * a plain SolidPointMeasurer. Every new device starts with an empty name and a fresh
         * AttachedPointLoc.
         */
        public SolidPointMeasurer create()
        {
            IQuantity msrt = d_measCombo.getSelectedItem();
            if (msrt.get().equals(Quantity.GAUGE_HEAT_FLUX))
            {
                return new GaugeHeatFluxMeasurer("", d_heatFluxPanel.getTemp(), d_heatFluxPanel.getEmiss(),
                        d_heatFluxPanel.getCoeff(), new AttachedPointLoc());
            }
            else if (msrt.get().equals(Quantity.PRESSURE_COEFFICIENT))
            {
                return new PressureCoeffMeasurer("", d_pressCoeffPanel.getVel(), new AttachedPointLoc());
            }
            else if (msrt.get().equals(Quantity.INSIDE_WALL_TEMPERATURE))
            {
                return new InnerTempMeasurer("", d_surfDepthPanel.getDepth(), new AttachedPointLoc());
            }
            else if (msrt.get().equals(Quantity.MATL_SOLID_DENSITY))
            {
                // The cast assumes a MATL_SOLID_DENSITY selection is always an ObjectQuantity; any
                // other IQuantity here throws ClassCastException.
                return new SolidDensityMeasurer("", (ObjectQuantity) msrt, d_surfDepthPanel.getDepth(),
                        new AttachedPointLoc());
            }

            return new SolidPointMeasurer("", d_measCombo.getSelectedItem(), new AttachedPointLoc());
        }

        /**
         * Dispatch is on the device's own class, not on the combo. Gauge, pressure and
         * inner-temperature devices keep their quantity because load() locked the combo in edit
         * mode. Only solid-density and plain devices take the new selection, through updateMsr().
         */
        public void save(SolidPointMeasurer msr)
        {
            if (msr instanceof GaugeHeatFluxMeasurer)
            {
                ((GaugeHeatFluxMeasurer) msr).setGaugeTemperature(d_heatFluxPanel.getTemp());
                ((GaugeHeatFluxMeasurer) msr).setGaugeEmissivity(d_heatFluxPanel.getEmiss());
                ((GaugeHeatFluxMeasurer) msr).setHeatTransferCoefficient(d_heatFluxPanel.getCoeff());
            }
            else if (msr instanceof PressureCoeffMeasurer)
            {
                ((PressureCoeffMeasurer) msr).setCharacteristicVel(d_pressCoeffPanel.getVel());
            }
            else if (msr instanceof InnerTempMeasurer)
            {
                ((InnerTempMeasurer) msr).setDepth(d_surfDepthPanel.getDepth());
            }
            else if (msr instanceof SolidDensityMeasurer)
            {
                // The quantity is updated before the depth; the two steps are independent of each
                // other.
                SolidDensityMeasurer sdm = (SolidDensityMeasurer)msr;
                updateMsr(sdm);
                sdm.setDepth(d_surfDepthPanel.getDepth());
            }
            else
            {
                updateMsr(msr);
            }
        }

        /**
         * Update the measurement value and resulting unit
         * 
         * @param devc
         */
        private void updateMsr(AMeasuringDevc devc)
        {
            // The unit comes from the application's active unit system for the quantity's unit
            // type. Saving the same quantity under a different unit system therefore stores a
            // different unit.
            IQuantity newMsr = d_measCombo.getSelectedItem();
            UnitSystem us = EltaBex.getApp().getUnitSystem();
            Unit newUnit = us.getUnit(newMsr.get().unitType);
            devc.setQuantity(newMsr, newUnit);
        }
    }

    /**
     * Temperature may be empty, and emissivity is restricted to the 0 to 1 range. The heat
     * transfer coefficient counts only while its checkbox is ticked.
     */
    public static class GuageHeatFluxProps extends guiPanel
    {

        private static final long serialVersionUID = -6098232058307237925L;
        private final UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
        private ValueField<UnitDouble> d_temp;
        private ValueField<Double> d_emiss;
        private ValueField<UnitDouble> d_coeff;
        private guiCheckBox d_enableCoeff;

        public GuageHeatFluxProps()
        {
            guiLabel tempLab = new guiLabel(Intl.intl("Gauge Temperature:"));
            d_temp = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMPERATURE));
            d_temp.setNullAllowed(true);
            // Registers "TMPA" as the displayed alias for a null temperature, so an empty gauge
            // temperature appears as that text.
            ValueFields.getFormat(d_temp).alias(null, "TMPA");
            d_temp.setValue(null);

            guiLabel emissLab = new guiLabel(Intl.intl("Gauge Emissivity:"));
            d_emiss = ValueFields.doubleFld(1D, DoubleVR.between(0, 1, false, true));
            
            d_enableCoeff = new guiCheckBox(Intl.intl("Enable Heat Transfer Coefficient:"));
            d_coeff = ValueFields.udFld(UnitSystem.getSource(UnitSystem.HEAT_TRANSFER_COEFFICIENT));
            d_coeff.setEnabled(false);
            // Ticking or clearing the checkbox enables or disables the coefficient field; the
            // field starts disabled to match the unticked box.
            d_enableCoeff.addChangeListener(evt -> d_coeff.setEnabled(d_enableCoeff.isSelected()));
            
            setLayout(new GridBagLayout());
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(tempLab, d_temp, 0);
            gbh.addRow(emissLab, d_emiss, 0);
            gbh.addRow(d_enableCoeff, d_coeff, 0);
            gbh.finalizeRows();
        }

        public UnitDouble getTemp()
        {
            return d_temp.getValue();
        }

        public void setTemp(UnitDouble temp)
        {
            d_temp.setValue(temp);
        }
        
        public Double getEmiss()
        {
            return d_emiss.getValue();
        }

        public void setEmiss(Double emiss)
        {
            d_emiss.setValue(emiss);
        }
        
        public UnitDouble getCoeff()
        {
            // A null return means the coefficient is switched off. Any value still typed in the
            // disabled field is ignored.
            return d_enableCoeff.isSelected() ? d_coeff.getValue() : null;
        }

        public void setCoeff(UnitDouble coeff)
        {
            // A null coefficient clears the checkbox and shows 0 in the SI heat transfer
            // coefficient unit. getCoeff() then returns null again, so null round-trips unchanged.
            d_enableCoeff.setSelected(coeff != null);
            d_coeff.setValue(d_enableCoeff.isSelected() ? coeff :
                    new UnitDouble(0, SIUS.unit(UnitSystem.HEAT_TRANSFER_COEFFICIENT)));
        }

    }
    
    public static class PressureCoeffProps extends guiPanel
    {

        private static final long serialVersionUID = 9038362831755486092L;
        private final UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
        private ValueField<UnitDouble> d_vel;

        public PressureCoeffProps()
        {
            guiLabel velLab = new guiLabel(Intl.intl("Characteristic Velocity") + ":");
            // The field starts at the default characteristic velocity of a throwaway
            // PressureCoeffMeasurer, so the form and the measurer agree on the initial value.
            d_vel = ValueFields.udFld(
                    new PressureCoeffMeasurer("", null).getCharacteristicVel(),
                    UnitSystem.getSource(UnitSystem.VELOCITY));

            setLayout(new GridBagLayout());
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(velLab, d_vel, 0);
            gbh.finalizeRows();
        }

        public UnitDouble getVel()
        {
            return d_vel.getValue();
        }

        public void setVel(UnitDouble temp)
        {
            d_vel.setValue(temp);
        }

    }
    
    /**
     * Holds one length field; it is shared by inside-wall temperature and solid-density devices.
     */
    public static class DepthProps extends guiPanel
    {

        private static final long serialVersionUID = -2411132089444480219L;
        private final UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
        private ValueField<UnitDouble> d_depth;

        public DepthProps(UnitDouble defValue)
        {
            setLayout(new GridBagLayout());
            guiLabel depthLab = new guiLabel(Intl.intl("Surface Depth") + ":");
            // The depth field works in the length unit of the source unit system and starts at the
            // caller's default value.
            d_depth = ValueFields.udFld(defValue, UnitSystem.getSource(UnitSystem.LENGTH));

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(depthLab, d_depth, 0);
            gbh.finalizeRows();
        }

        public UnitDouble getDepth()
        {
            return d_depth.getValue();
        }

        public void setDepth(UnitDouble temp)
        {
            d_depth.setValue(temp);
        }

    }

}
