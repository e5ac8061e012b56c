/*
 * Builds a dialog that edits the settings of a drawing tool. The constructor reads starting values
 * from a DrawProps object and adds a row of editors for each property kind found in the caller's
 * prop-type set. Fields for kinds that are not in the set stay null. Listeners keep related
 * editors in step: the color mode combo with its button, the particle combo with the insertion and
 * count panels, and the device type combo with its card panel and the orientation or solid-normal
 * rows. validateData checks the name and the particle choice. saveProps writes the editors' values
 * back into the same DrawProps object. It uses the same set checks as the constructor, so it only
 * reads editors that were built.
 */
package eltabex.mv.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.vecmath.Vector3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Property;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.QuantityType;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.devices.DevcEditorFactory;
import eltabex.gui.devices.DevicePnl;
import eltabex.gui.devices.IDevcEditor;
import eltabex.gui.geom.InitEditor;
import eltabex.gui.geom.PartCloudEditor;
import eltabex.mv.tools.DrawProps;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.Util;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;
import melvotra.util.theUtil;

/**
 * Every editor field below is created only when its property kind passes propsAffected in the
 * constructor. Code that uses a field must be guarded by the same check.
 */
public class ToolPropertiesDlg extends guiDialog {

    private static final long serialVersionUID = 5542101197693312041L;

    /**
     * These labels are translated once, when the class loads. The color combo holds these exact
     * String instances, so saveProps can compare its selection to them by identity.
     */
    private static final String
            COLOR_FROM_SURF = Intl.intl("From Surface"),
            COLOR_SPECIFY = Intl.intl("Specify");

    private guiTextField d_nameFld;
    private ValueField<UnitDouble> d_location;
    private guiLabel orientationLab, xOrienLab, yOrienLab, zOrienLab;
    private ValueField<Double> d_xOrien, d_yOrien, d_zOrien;
    /**
     * Holds the orientation label and its panel so that the device type listener can show or hide
     * them as a group. It is set only when both ORIENTATION and DEVC are in the set.
     */
    private JComponent[] d_orientComponents;
    private guiLabel normalSolidLab, xNormalSolidLab, yNormalSolidLab, zNormalSolidLab;
    private ValueField<Double> d_xNormalSolid, d_yNormalSolid, d_zNormalSolid;
    private JComponent[] d_normalSolidComponents;
    private ValueField<UnitDouble> d_thick, d_height;
    private guiCheckBox d_cbSpecifySurf, d_cbRemoveTexUV;
    private SurfaceComboBox d_surfCombo;
    private ParticleComboBox d_partCombo;
    private JButton d_editPartButton;
    private guiCheckBox d_cbSpecifyColor;
    private guiComboBox<String> d_cbColorSpec;
    private ColorButton d_cbColor;
    /**
     * These two checkboxes are created eagerly with default states. The constructor overwrites the
     * state from the props only when THICKEN or PERMIT_HOLES is in the set.
     */
    private guiCheckBox d_cbThicken = new guiCheckBox(Intl.intl("Thicken"), false);
    private guiCheckBox d_cbPermitHoles = new guiCheckBox(Intl.intl("Permit Holes"), true);
    private guiComboBox<DevicePnl<? extends IDevice>> d_devcTypeCB;
    private guiComboBox<Geometry.Axis> d_axisCB;
    private QuantityComboBox d_sliceQuantityCB;
    private guiCheckBox d_sliceVectorCB, d_sliceCenteredCB;
    private guiRadioButton d_fixedCellSizeRB, d_fixedCellCountRB;
    private ValueField<UnitDouble> d_cellSizeX, d_cellSizeY, d_cellSizeZ;
    private ValueField<Integer> d_cellCountX, d_cellCountY, d_cellCountZ;

    private PartCloudEditor.InsertionPanel d_massDensPanel;
    private TitleSeparator d_movementTitle;
    private PartCloudEditor.DropletCountPanel d_dropCountPanel;
    private InitEditor d_initEditor;

    /**
     * Every propsAffected call looks up this set, so membership decides which rows exist and which
     * values are saved.
     */
    private final Set<DrawProps.Prop<?>> d_propTypes;
    private final DrawProps d_props; // provided at ctor for initialization and output
    /**
     * The name is stored under this key chosen by the caller, not under DrawProps.NAME. NAME only
     * decides whether the name row is shown.
     */
    private final String d_nameKey;

    /**
     * Holds 0, 1 or 2 for X, Y or Z. Here it only picks the caption of the location row.
     */
    private final int d_axis;

    /**
     * @param parent parent component
     * @param mediator PyroMod
     * @param cam camera of the 3d view
     * @param nameKey key of the name property
     * @param thicknessDesc thickness descr
     * @param surfFilter surface filter
     * @param props values for initialization, also receives the saved values
     * @param propTypes prop types shown in the dialog
     */
    public ToolPropertiesDlg(JFrame parent, PyroMod mediator,
                             Camera cam, String nameKey, String thicknessDesc, Predicate<Surface> surfFilter,
                             DrawProps props, Collection<DrawProps.Prop<?>> propTypes) {
        // The dialog offers OK and CANCEL buttons. Rows are added in a fixed order, and rowCount
        // tracks how many rows exist so that addRow knows when to start a new line.
        super(parent, Intl.intl("Tool Properties"), guiDialog.OK | guiDialog.CANCEL);
        d_props = props;
        d_nameKey = nameKey;
        // A Set argument is used as it is. Any other collection is copied into a HashSet, so
        // duplicate prop types collapse and containsAll lookups stay cheap.
        d_propTypes = propTypes instanceof Set ? (Set<DrawProps.Prop<?>>) propTypes : new HashSet<>(propTypes);

        // An orthographic camera looks along one axis, so the location is measured along the axis
        // closest to its view vector. Any other camera falls back to 2, which is the Z axis.
        d_axis = cam instanceof OrthoCamera ? Util.getClosestAxis(cam.getViewVector()) : 2;
        final String locStr;
        switch (d_axis) {
            case 0:
                locStr = Intl.intl("X Location:");
                break;
            case 1:
                locStr = Intl.intl("Y Location:");
                break;
            case 2:
                locStr = Intl.intl("Z Location:");
                break;
            // Only values 0 to 2 are expected here. Any other value trips the assertion when
            // assertions are enabled, and otherwise leaves the caption null.
            default:
                assert false;
                locStr = null;
                break;
        }

        guiPanel dlgPane = getDialogPane();
        // In MigLayout, hidemode 3 means hidden components take no space. This lets the device
        // listener swap the orientation and solid-normal rows without leaving gaps.
        dlgPane.setLayout(new MigLayout("insets 0, gap 6, hidemode 3"));
        int rowCount = 0;

        if (propsAffected(DrawProps.NAME)) {
            d_nameFld = new guiTextField(props.get(new DrawProps.Prop<>(nameKey)));
            rowCount = addRow(dlgPane, new guiLabel(Intl.intl("Name:")), rowCount);
            dlgPane.add(d_nameFld, "span, grow");
        }

        if (propsAffected(DrawProps.LOCATION)) {
            d_location = ValueFields.udFld(props.get(DrawProps.LOCATION), UnitSystem.getSource(UnitSystem.LENGTH));
            rowCount = addRow(dlgPane, new guiLabel(locStr), rowCount);
            dlgPane.add(d_location);
        }

        // The three value fields are always built when ORIENTATION is present, but they are placed
        // in the dialog only when DEVC is also present. Without DEVC, saveProps reads back the
        // values the fields were loaded with.
        if (propsAffected(DrawProps.ORIENTATION)) {
            Vector3d ori = props.get(DrawProps.ORIENTATION);
            d_xOrien = ValueFields.doubleFld(ori.x);
            d_yOrien = ValueFields.doubleFld(ori.y);
            d_zOrien = ValueFields.doubleFld(ori.z);
            if (propsAffected(DrawProps.DEVC)) {
                orientationLab = new guiLabel(Intl.intl("Orientation"));
                xOrienLab = new guiLabel(Intl.intl("X:"));
                yOrienLab = new guiLabel(Intl.intl("Y:"));
                zOrienLab = new guiLabel(Intl.intl("Z:"));
                rowCount = addRow(dlgPane, orientationLab, rowCount);

                guiPanel orientationPanel = new guiPanel(new MigLayout("hidemode 3, insets 0"));
                // Both the label and the panel go into the array, so hiding the array removes the
                // whole row.
                d_orientComponents = new JComponent[]{ orientationLab, orientationPanel };
                orientationPanel.add(xOrienLab);
                orientationPanel.add(d_xOrien);
                orientationPanel.add(yOrienLab);
                orientationPanel.add(d_yOrien);
                orientationPanel.add(zOrienLab);
                orientationPanel.add(d_zOrien);
                dlgPane.add(orientationPanel, "span");
            }
        }

        // This follows the same pattern as the orientation section. The fields exist whenever
        // NORMAL_SOLID is present, but the visible row needs DEVC as well.
        if (propsAffected(DrawProps.NORMAL_SOLID)) {
            Vector3d normal = props.get(DrawProps.NORMAL_SOLID);
            d_xNormalSolid = ValueFields.doubleFld(normal.x);
            d_yNormalSolid = ValueFields.doubleFld(normal.y);
            d_zNormalSolid = ValueFields.doubleFld(normal.z);
            if (propsAffected(DrawProps.DEVC)) {
                normalSolidLab = new guiLabel(Intl.intl("Normal of Solid"));
                xNormalSolidLab = new guiLabel(Intl.intl("X:"));
                yNormalSolidLab = new guiLabel(Intl.intl("Y:"));
                zNormalSolidLab = new guiLabel(Intl.intl("Z:"));
                rowCount = addRow(dlgPane, normalSolidLab, rowCount);

                guiPanel normalSolidPanel = new guiPanel(new MigLayout("hidemode 3, insets 0"));
                d_normalSolidComponents = new JComponent[]{ normalSolidLab, normalSolidPanel };
                normalSolidPanel.add(xNormalSolidLab);
                normalSolidPanel.add(d_xNormalSolid);
                normalSolidPanel.add(yNormalSolidLab);
                normalSolidPanel.add(d_yNormalSolid);
                normalSolidPanel.add(zNormalSolidLab);
                normalSolidPanel.add(d_zNormalSolid);
                dlgPane.add(normalSolidPanel, "span");
            }
        }

        // The field is rebuilt from the stored height's raw value and unit, with a range that only
        // allows values above zero.
        if(propsAffected(DrawProps.HEIGHT)) {
            final UnitDouble height = props.get(DrawProps.HEIGHT);
            d_height = ValueFields.udFld(height.getValueNoUnit(), DoubleVR.above(0, true), height.getUnit(),
                    UnitSystem.getSource(UnitSystem.LENGTH));
            rowCount = addRow(dlgPane, new guiLabel(Intl.intl("Height: ")), rowCount);
            dlgPane.add(d_height);
        }

        if (propsAffected(DrawProps.THICKNESS)) {
            d_thick = ValueFields.udFld(props.get(DrawProps.THICKNESS), UnitSystem.getSource(UnitSystem.LENGTH));
            rowCount = addRow(dlgPane, new guiLabel(thicknessDesc + ":"), rowCount);
            dlgPane.add(d_thick, "span");
        }

        if (propsAffected(DrawProps.SURFACE)) {
            d_surfCombo = new SurfaceComboBox(mediator.getSurfaceMgr(), props.get(DrawProps.SURFACE));
            d_surfCombo.setFilter(surfFilter);
            // With SPECIFY_SURFACE, the checkbox becomes the row label and is linked to the
            // surface combo. Otherwise a plain "Surface:" label is used.
            if (propsAffected(DrawProps.SPECIFY_SURFACE)) {
                d_cbSpecifySurf = new guiCheckBox(Intl.intl("Apply Surface"),
                        props.get(DrawProps.SPECIFY_SURFACE));
                LinkStatus.link(d_cbSpecifySurf, d_surfCombo);
            }
            Component lblComp = (d_cbSpecifySurf != null) ? d_cbSpecifySurf : new guiLabel(Intl.intl("Surface:"));
            rowCount = addRow(dlgPane, lblComp, rowCount);
            dlgPane.add(d_surfCombo, "width min:pref:pref");
        } else if (propsAffected(DrawProps.SPECIFY_SURFACE)){
            d_cbSpecifySurf = new guiCheckBox(Intl.intl("Pick Surface"), props.get(DrawProps.SPECIFY_SURFACE));
            rowCount = addRow(dlgPane, d_cbSpecifySurf, rowCount, "span");
        }

        if (propsAffected(DrawProps.REMOVE_TEX_UV)) {
            d_cbRemoveTexUV = new guiCheckBox(Intl.intl("Remove Imported Texture Coordinates"));
            d_cbRemoveTexUV.setToolTipText(Intl.intl("Removes imported texture coordinates from painted faces and uses default texture coordinates instead."));
            d_cbRemoveTexUV.setSelected(props.get(DrawProps.REMOVE_TEX_UV));
            // The texture checkbox is linked to the surface checkbox only when that checkbox
            // exists. Without SPECIFY_SURFACE, d_cbSpecifySurf is null.
            if (propsAffected(DrawProps.SPECIFY_SURFACE))
                LinkStatus.link2(d_cbSpecifySurf, d_cbRemoveTexUV);
            rowCount = addRow(dlgPane, d_cbRemoveTexUV, rowCount, "span");
        }

        if (propsAffected(DrawProps.COLOR)) {
            // A stored color of null means "From Surface". Any non-null color selects "Specify"
            // and shows the color button already set to that color.
            d_cbColorSpec = new guiComboBox<>(COLOR_FROM_SURF, COLOR_SPECIFY);
            d_cbColorSpec.setSelectedItem(props.get(DrawProps.COLOR) != null ? COLOR_SPECIFY : COLOR_FROM_SURF);
            d_cbColor = new ColorButton();
            d_cbColor.setVisible(props.get(DrawProps.COLOR) != null);
            if (props.get(DrawProps.COLOR) != null)
                d_cbColor.setColor(props.get(DrawProps.COLOR));
            // Only SELECTED events act here, because each combo change also fires a DESELECTED
            // event for the old item. Switching to "Specify" opens the color editor at once and
            // repacks the dialog to fit the button that has just appeared.
            d_cbColorSpec.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        d_cbColor.setVisible(d_cbColorSpec.getSelectedItem().equals(COLOR_SPECIFY));
                        if (d_cbColor.isVisible()) {
                            d_cbColor.editColor();
                            pack();
                        }
                    }
                }
            });
            // With SPECIFY_COLOR, the "Apply Color" checkbox takes the place of the "Color:" label
            // and is linked to both the mode combo and the button.
            if (propsAffected(DrawProps.SPECIFY_COLOR)) {
                d_cbSpecifyColor = new guiCheckBox(Intl.intl("Apply Color"), props.get(DrawProps.SPECIFY_COLOR));
                LinkStatus.link(d_cbSpecifyColor, d_cbColorSpec, d_cbColor);
            }
            Component lblComp = (d_cbSpecifyColor != null) ? d_cbSpecifyColor : new guiLabel(Intl.intl("Color:"));
            rowCount = addRow(dlgPane, lblComp, rowCount);
            guiPanel colorPanel = new guiPanel(new MigLayout("insets 0, gap 6 0"));
            colorPanel.add(d_cbColorSpec);
            colorPanel.add(d_cbColor);
            dlgPane.add(colorPanel);
        } else if (propsAffected(DrawProps.SPECIFY_COLOR)) {
            d_cbSpecifyColor = new guiCheckBox(Intl.intl("Pick Color"), props.get(DrawProps.SPECIFY_COLOR));
            d_cbColor = new ColorButton();
            if (props.get(DrawProps.COLOR) != null)
                d_cbColor.setColor(props.get(DrawProps.COLOR));
            LinkStatus.link(d_cbSpecifyColor, d_cbColor);
            rowCount = addRow(dlgPane, d_cbSpecifyColor, rowCount);
            dlgPane.add(d_cbColor);
        }

        if (propsAffected(DrawProps.THICKEN)) {
            d_cbThicken.setSelected(props.get(DrawProps.THICKEN));
            rowCount = addRow(dlgPane, d_cbThicken, rowCount);
        }

        if (propsAffected(DrawProps.PERMIT_HOLES)) {
            d_cbPermitHoles.setSelected(props.get(DrawProps.PERMIT_HOLES));
            rowCount = addRow(dlgPane, d_cbPermitHoles, rowCount);
        }

        if (propsAffected(DrawProps.PARTICLES)) {
            d_editPartButton = new JButton(Intl.intl("Edit Particles") + "...");
            // After the particle editor returns, the same fallback as at construction applies: if
            // nothing is selected and items exist, the first item is chosen. The dependent panels
            // are then refreshed.
            d_editPartButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Actions.editParticles(d_partCombo.getSelectedItem());
                    if (d_partCombo.getSelectedItem() == null && d_partCombo.getItemCount() > 0)
                        d_partCombo.setSelectedIndex(0);
                    updatePartCloudFields();
                }
            });

            // The item listener is attached before the fallback selection below, so selecting
            // index 0 already triggers updatePartCloudFields. Panels built later in the
            // constructor are covered by the final call at the end.
            d_partCombo = new ParticleComboBox(mediator.getPartList(), props.get(DrawProps.PARTICLES), null);
            d_partCombo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    updatePartCloudFields();
                }
            });
            if (d_partCombo.getSelectedItem() == null && d_partCombo.getItemCount() > 0)
                d_partCombo.setSelectedIndex(0);
            rowCount = addRow(dlgPane, new guiLabel(Intl.intl("Particle:")), rowCount);
            dlgPane.add(d_partCombo, "grow");
            dlgPane.add(d_editPartButton);
        }

        if (propsAffected(DrawProps.DROP_COUNT)) {
            d_dropCountPanel = new PartCloudEditor.DropletCountPanel(false);
            // The count is wrapped in a Property for the panel. saveProps unwraps it again with
            // get().
            d_dropCountPanel.loadData(Property.of(props.get(DrawProps.DROP_COUNT)));
            rowCount = addRow(dlgPane, new TitleSeparator(Intl.intl("Particle Count")), rowCount, "span, grow");
            rowCount = addRow(dlgPane, d_dropCountPanel, rowCount, "gap 18, span");
        }

        if (propsAffected(DrawProps.INSERTION)) {
            // The insertion panel is given a supplier that streams the current text of the name
            // field. This means it reads d_nameFld when it calls the supplier, not the value at
            // construction.
            d_massDensPanel = new PartCloudEditor.InsertionPanel(mediator, o -> Stream.of(d_nameFld.getText()), false);
            d_massDensPanel.loadData(props.get(DrawProps.INSERTION).v1, props.get(DrawProps.INSERTION).v2);

            rowCount = addRow(dlgPane, new TitleSeparator(Intl.intl("Insertion")), rowCount, "span, grow");
            dlgPane.add(d_massDensPanel, "gap 18 6 0 6, span, growy 0");
            // The button panel border is adjusted only when the insertion panel is present.
            getButtonPanel().setBorder(BorderFactory.createEmptyBorder(0, 7, 11, 6));
        }

        if (propsAffected(DrawProps.INIT)) {
            d_initEditor = new InitEditor(mediator);
            // The stored INIT value is wrapped in a one-element list for the editor. saveProps
            // passes the same object back when saving.
            d_initEditor.load(EltaBex.getApp().getMediator(), Arrays.asList(d_props.get(DrawProps.INIT)));
            guiPanel initEditorPanel = new guiPanel(new MigLayout("insets 0, gap 6"));
            d_initEditor.add(initEditorPanel);
            rowCount = addRow(dlgPane, initEditorPanel, rowCount, "span");
        }


        // Each point device type gets one panel, stored as a card named after its class. All
        // panels start disabled, and the item listener enables only the selected one.
        if (propsAffected(DrawProps.DEVC)) {
            List<DevicePnl<? extends IDevice>> panels = getDevicePanels(mediator, props);
            final CardLayout devcPnlCards = new CardLayout();
            final guiPanel devcPnl = new guiPanel(devcPnlCards);
            for (DevicePnl<?> pnl : panels) {
                devcPnl.add(pnl, pnl.getDevcType().getName());
                pnl.setEnabled(false);
            }

            // The selection is cleared before the listener is attached, so the later selection
            // from the template or the first item produces a real SELECTED event. That event shows
            // the matching card and sets the row visibility.
            d_devcTypeCB = new guiComboBox<>(panels);
            d_devcTypeCB.setSelectedIndex(-1); // the type shown is selected below, through the listener
            // The combo holds DevicePnl objects, so the renderer shows each editor's description
            // instead of the panel's toString text.
            d_devcTypeCB.setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = -1242870236787131484L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    DevicePnl<?> pnl = (DevicePnl<?>) value;
                    setText(pnl.getDevcEditor().getDesc());
                    return this;
                }
            });
            d_devcTypeCB.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // DESELECTED events carry the old panel, which gets disabled here. SELECTED
                    // events carry the new one, which gets enabled. This keeps exactly one panel
                    // enabled.
                    boolean enabled = e.getStateChange() == ItemEvent.SELECTED;
                    if (e.getItem() != null)
                        ((DevicePnl<?>) e.getItem()).setEnabled(enabled);
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        DevicePnl<?> pnl = (DevicePnl<?>) d_devcTypeCB.getSelectedItem();
                        devcPnlCards.show(devcPnl, pnl.getDevcType().getName());

                        // solid point devices take the solid normal instead of an orientation
                        if (pnl.getDevcType() == SolidPointMeasurer.class) {
                            for(JComponent orientComp : d_orientComponents) {
                                orientComp.setVisible(false);
                            }
                            for(JComponent normalSolidComp : d_normalSolidComponents) {
                                normalSolidComp.setVisible(true);
                            }
                        } else {
                            for(JComponent orientComp : d_orientComponents) {
                                orientComp.setVisible(true);
                            }
                            for(JComponent normalSolidComp : d_normalSolidComponents) {
                                normalSolidComp.setVisible(false);
                            }
                        }
                    }
                }
            });
            // The first panel whose device class accepts the template is loaded from it and
            // selected. Panels are sorted by description, so that order decides ties between a
            // class and its subclasses.
            IDevice template = props.get(DrawProps.DEVC);
            if (template != null) { // load props to pnl
                for (DevicePnl<? extends IDevice> pnl : panels) {
                    if (pnl.getDevcType().isInstance(template)) {
                        pnl.load(template);
                        d_devcTypeCB.setSelectedItem(pnl);
                        break;
                    }
                }
            }
            // If there is no template, or no panel matches it, the first panel is chosen so that
            // saveProps always finds a selection when any panel exists.
            if (d_devcTypeCB.getSelectedIndex() < 0 && !panels.isEmpty())
                d_devcTypeCB.setSelectedIndex(0);
            rowCount = addRow(dlgPane, new guiLabel("Device Type:"), rowCount);
            dlgPane.add(d_devcTypeCB, "span");
            rowCount = addRow(dlgPane, new JSeparator(), rowCount, "span, grow");
            dlgPane.add(devcPnl, "span");
        }

        // The cell section needs all three kinds, because saveProps writes the type and then
        // either the counts or the sizes.
        if (propsAffected(DrawProps.CELL_TYPE, DrawProps.CELL_SIZE, DrawProps.CELL_COUNT)) {
            d_fixedCellCountRB = new guiRadioButton(Intl.intl("Fixed Count:"));
            d_fixedCellSizeRB = new guiRadioButton(Intl.intl("Fixed Size:"));
            // Each CELL_COUNT and CELL_SIZE array is read at indexes 0 to 2, so both stored arrays
            // need at least three entries.
            d_cellCountX = ValueFields.intFld(props.get(DrawProps.CELL_COUNT)[0], IntVR.above(0, false));
            d_cellCountY = ValueFields.intFld(props.get(DrawProps.CELL_COUNT)[1], IntVR.above(0, false));
            d_cellCountZ = ValueFields.intFld(props.get(DrawProps.CELL_COUNT)[2], IntVR.above(0, false));
            d_cellSizeX = ValueFields.udFld(props.get(DrawProps.CELL_SIZE)[0], UnitDoubleVR.above(0, SI.METER, false), UnitSystem.getSource(UnitSystem.LENGTH));
            d_cellSizeY = ValueFields.udFld(props.get(DrawProps.CELL_SIZE)[1], UnitDoubleVR.above(0, SI.METER, false), UnitSystem.getSource(UnitSystem.LENGTH));
            d_cellSizeZ = ValueFields.udFld(props.get(DrawProps.CELL_SIZE)[2], UnitDoubleVR.above(0, SI.METER, false), UnitSystem.getSource(UnitSystem.LENGTH));

            final guiLabel cx = new guiLabel(Intl.intl("X:"));
            final guiLabel cy = new guiLabel(Intl.intl("Y:"));
            final guiLabel cz = new guiLabel(Intl.intl("Z:"));
            final guiLabel sx = new guiLabel(Intl.intl("X:"));
            final guiLabel sy = new guiLabel(Intl.intl("Y:"));
            final guiLabel sz = new guiLabel(Intl.intl("Z:"));

            // Grouping the radio buttons keeps only one mode selected. Each button is linked to
            // its own three labels and fields.
            new guiButtonGroup(d_fixedCellCountRB, d_fixedCellSizeRB);
            LinkStatus.link(d_fixedCellCountRB, cx, d_cellCountX, cy, d_cellCountY, cz, d_cellCountZ);
            LinkStatus.link(d_fixedCellSizeRB, sx, d_cellSizeX, sy, d_cellSizeY, sz, d_cellSizeZ);


            guiPanel gridPanel = new guiPanel();
            GridBagHelper gb2 = new GridBagHelper(gridPanel);
            gb2.addFilledRow(new TitleSeparator(Intl.intl("Cells")));
            gb2.addIdentRow(d_fixedCellSizeRB, sx, d_cellSizeX, sy, d_cellSizeY, sz, d_cellSizeZ, 0);
            gb2.addIdentRow(d_fixedCellCountRB, cx, d_cellCountX, cy, d_cellCountY, cz, d_cellCountZ, 0);
            gb2.finalizeRows();
            rowCount = addRow(dlgPane, gridPanel, rowCount, "span");
            // Only FIXED_COUNT selects the count row. Any other value, including null, selects
            // fixed size.
            if (props.get(DrawProps.CELL_TYPE) == DrawProps.MeshCellType.FIXED_COUNT) {
                d_fixedCellCountRB.setSelected(true);
            } else {
                d_fixedCellSizeRB.setSelected(true);
            }
        }

        if (propsAffected(DrawProps.AXIS)) {
            List<Geometry.Axis> axes = new ArrayList<>();
            // Index 0 holds null, which the renderer shows as "Automatic". The remaining items are
            // the Axis values in declaration order.
            axes.add(null); // "Automatic"
            axes.addAll(Arrays.asList(Geometry.Axis.values()));
            d_axisCB = new guiComboBox<>(axes);
            d_axisCB.setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = -5308765187220589086L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if(value == null)
                        setText(Intl.intl("Automatic"));
                    return this;
                }
            });
            rowCount = addRow(dlgPane, new guiLabel("Axis:"), rowCount);
            dlgPane.add(d_axisCB, "span");
            // A stored AXIS of null selects the "Automatic" entry.
            d_axisCB.setSelectedItem(props.get(DrawProps.AXIS));
        }

        if (propsAffected(DrawProps.SLICE_QUANTITY)) {
            d_sliceQuantityCB = new QuantityComboBox(128L, new QuantityType[0]);
            d_sliceQuantityCB.setSelectedItem(props.get(DrawProps.SLICE_QUANTITY));
            rowCount = addRow(dlgPane, new guiLabel("Quantity:"), rowCount);
            dlgPane.add(d_sliceQuantityCB, "span");
        }
        if (propsAffected(DrawProps.SLICE_VECTOR)) {
            d_sliceVectorCB = new guiCheckBox(Intl.intl("Include Vectors"), props.get(DrawProps.SLICE_VECTOR));
            rowCount = addRow(dlgPane, d_sliceVectorCB, rowCount, "span");
        }
        if (propsAffected(DrawProps.SLICE_CENTERED)) {
            d_sliceCenteredCB = new guiCheckBox(Intl.intl("Cell Centered"), props.get(DrawProps.SLICE_CENTERED));
            rowCount = addRow(dlgPane, d_sliceCenteredCB, rowCount, "span");
        }

        // The panels that depend on the particle type may have been built after the particle
        // listener last fired, so their enabled state is refreshed once more here.
        if (d_partCombo != null)
            updatePartCloudFields();
    }

    /**
     * This adds a component as the first cell of a new row, with no extra MigLayout constraints.
     */
    private int addRow(JPanel panel, Component component, int rowCount) {
        return addRow(panel, component, rowCount, "");
    }
    /**
     * Every call after the first adds ", newline" to the constraints, so the component starts a
     * new row. It returns the row count plus one. For example, rowCount 0 with "span" adds the
     * component using "span" and returns 1, while rowCount 1 with "span" uses "span, newline" and
     * returns 2. Components added later with plain add calls stay on that row.
     */
    private int addRow(JPanel panel, Component component, int rowCount, String constraints) {
        if (rowCount > 0)
            constraints += ", newline";
        assert panel.getLayout() instanceof MigLayout;
        panel.add(component, constraints);
        return rowCount + 1;
    }

    /**
     * Returns the burn-away flag of the selected surface when its description is layered. It
     * returns false when nothing is selected or the description is of another kind.
     */
    private boolean isBurnAway(SurfaceComboBox box) {
        Surface surf = box.getSelectedItem();
        if (surf != null && surf.getSurfDesc() instanceof LayeredSurfDesc) {
            LayeredSurfDesc desc = (LayeredSurfDesc) surf.getSurfDesc();
            return desc.d_burnAway;
        }
        return false;
    }

    /**
     * Creates an editor in CREATE mode for each point device type. Types for which the factory
     * returns null are skipped, so the list can be shorter than the type collection. Panels are
     * sorted by description, ignoring case, so the combo lists them in the same text the renderer
     * shows.
     */
    private static List<DevicePnl<? extends IDevice>> getDevicePanels(PyroMod pyMod, DrawProps props) {
        List<DevicePnl<? extends IDevice>> panels = new ArrayList<>();
        for (Class<? extends IDevice> devcType : getPointDevcTypes(pyMod)) {
            IDevcEditor<? extends IDevice> editor = DevcEditorFactory.create(pyMod, devcType, IDevcEditor.Mode.CREATE, 0);
            if (editor != null) {
                DevicePnl<? extends IDevice> pnl = new DevicePnl<>(pyMod, devcType, editor, 0);
                panels.add(pnl);
            }
        }
        Collections.sort(panels, new Comparator<DevicePnl<? extends IDevice>>() {
            @Override
            public int compare(DevicePnl<? extends IDevice> o1, DevicePnl<? extends IDevice> o2) {
                return o1.getDevcEditor().getDesc().compareToIgnoreCase(o2.getDevcEditor().getDesc());
            }
        });
        return panels;
    }

    /**
     * Keeps only the device classes that implement the free-point or attached-point interface. A
     * class that implements both is kept once, because the filter tests each class a single time.
     */
    protected static Collection<Class<? extends IDevice>> getPointDevcTypes(PyroMod domain) {
        return theUtil.filter(DevcEditorFactory.getAllDevcTypes(), Class.class, new Predicate<Class>() {
            @Override
            public boolean test(Class o) {
                return IFreePointDevice.class.isAssignableFrom(o) || IAttachedPointDevice.class.isAssignableFrom(o);
            }
        });
    }

    /**
     * Returns true only when every given kind is in the dialog's prop-type set. Calling it with no
     * arguments returns true, because containsAll of an empty list always holds.
     */
    private boolean propsAffected(DrawProps.Prop... props) {
        return d_propTypes.containsAll(Arrays.asList(props));
    }

    /**
     * A tracer particle counts as massless, and a null selection counts as not massless. The
     * geometry is 3D only when GEOM_SPACE equals S3D. Both flags are passed to each particle cloud
     * panel that exists.
     */
    protected void updatePartCloudFields() {
        boolean massless = d_partCombo.getSelectedItem() != null &&
                d_partCombo.getSelectedItem().isType(Particle.Type.TRACER);
        boolean geom3d = d_props.get(DrawProps.GEOM_SPACE) == DrawProps.GeomSpace.S3D;
        if (d_massDensPanel != null)
            d_massDensPanel.updateEnabled(Property.of(massless), Property.of(geom3d));
        if (d_dropCountPanel != null)
            d_dropCountPanel.updateEnabled(Property.of(massless), Property.of(geom3d));
        if (d_movementTitle != null)
            d_movementTitle.setEnabled(!massless);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }
        // The name is trimmed before the test, so a name made only of spaces, such as "   ", is
        // rejected like an empty one.
        if (propsAffected(DrawProps.NAME) && d_nameFld.getText().trim().isEmpty()) {
            if (showWarn) {
                showMessageBox(Intl.intl("The name must not be empty."));
            }
            if (allowModify) {
                d_nameFld.selectAll();
                d_nameFld.requestFocus();
            }
            return false;
        }
        if (propsAffected(DrawProps.PARTICLES) && d_partCombo.getSelectedItem() == null) {
            showMessageBox(Intl.intl("A particle must be chosen."));
            return false;
        }
        return true;
    }

    /**
     * Each block runs only for a kind that is in the set. This matches the constructor, so only
     * created editors are read. Names, locations and other values are stored as the editors return
     * them, with no further checks here.
     */
    public void saveProps() {
        if (propsAffected(DrawProps.NAME)) {
            // The name is stored under the caller's key, rebuilt as a new Prop, just as the
            // constructor read it.
            d_props.set(new DrawProps.Prop<>(d_nameKey), d_nameFld.getText());
        }
        if (propsAffected(DrawProps.LOCATION)) {
            d_props.set(DrawProps.LOCATION, d_location.getValue());
        }
        if (propsAffected(DrawProps.ORIENTATION)) {
            d_props.set(DrawProps.ORIENTATION, new Vector3d(
                    d_xOrien.getValue(), d_yOrien.getValue(), d_zOrien.getValue()));
        }
        if (propsAffected(DrawProps.NORMAL_SOLID)) {
            d_props.set(DrawProps.NORMAL_SOLID, new Vector3d(
                    d_xNormalSolid.getValue(), d_yNormalSolid.getValue(), d_zNormalSolid.getValue()));
        }
        if (propsAffected(DrawProps.HEIGHT)) {
            d_props.set(DrawProps.HEIGHT, d_height.getValue());
        }
        if (propsAffected(DrawProps.THICKNESS)) {
            d_props.set(DrawProps.THICKNESS, d_thick.getValue());
        }
        if (propsAffected(DrawProps.SPECIFY_SURFACE)) {
            d_props.set(DrawProps.SPECIFY_SURFACE, d_cbSpecifySurf.isSelected());
        }
        if (propsAffected(DrawProps.REMOVE_TEX_UV)) {
            d_props.set(DrawProps.REMOVE_TEX_UV, d_cbRemoveTexUV.isSelected());
        }
        if (propsAffected(DrawProps.SURFACE)) {
            d_props.set(DrawProps.SURFACE, d_surfCombo.getSelectedItem());
        }
        // When the checkbox is cleared, COLOR is set to null, as if the color came from the
        // surface.
        if (propsAffected(DrawProps.SPECIFY_COLOR)) {
            d_props.set(DrawProps.SPECIFY_COLOR, d_cbSpecifyColor.isSelected());
            if (d_cbSpecifyColor.isSelected())
                d_props.set(DrawProps.COLOR, d_cbColor.getColor());
            else
                d_props.set(DrawProps.COLOR, null);
        }
        // This block runs after the SPECIFY_COLOR block. When both kinds are in the set, the mode
        // combo's result replaces the color written there.
        if (propsAffected(DrawProps.COLOR)) {
            if (d_cbColorSpec.getSelectedItem() == COLOR_FROM_SURF)
                d_props.set(DrawProps.COLOR, null);
            else
                d_props.set(DrawProps.COLOR, d_cbColor.getColor());
        }
        if (propsAffected(DrawProps.THICKEN)) {
            d_props.set(DrawProps.THICKEN, d_cbThicken.isSelected());
        }
        if (propsAffected(DrawProps.PERMIT_HOLES)) {
            d_props.set(DrawProps.PERMIT_HOLES, d_cbPermitHoles.isSelected());
        }
        if (propsAffected(DrawProps.PARTICLES)) {
            d_props.set(DrawProps.PARTICLES, d_partCombo.getSelectedItem());
        }
        if (propsAffected(DrawProps.INSERTION)) {
            d_props.set(DrawProps.INSERTION, d_massDensPanel.saveData());
        }
        if (propsAffected(DrawProps.DROP_COUNT)) {
            // The drop count panel returns a Property, and only its value is stored.
            d_props.set(DrawProps.DROP_COUNT, d_dropCountPanel.saveData().get());
        }
        // No new INIT value is set. The editor's save receives the object already stored under
        // INIT, inside a one-element list.
        if (propsAffected(DrawProps.INIT)) {
            d_initEditor.save(EltaBex.getApp().getMediator(), Arrays.asList(d_props.get(DrawProps.INIT)));
        }
        if (propsAffected(DrawProps.DEVC)) {
            // A new device is built from the selected panel and named with its editor's default
            // name. It is then stored as the prototype for DEVC. This relies on the combo having a
            // selection.
            DevicePnl pnl = d_devcTypeCB.getSelectedItem();
            IDevice protoDevc = pnl.save(null);
            protoDevc.setName(pnl.getDevcEditor().getDefName());
            d_props.set(DrawProps.DEVC, protoDevc);
        }
        // Only the array that matches the chosen mode is written. The other array keeps whatever
        // value DrawProps already held.
        if (propsAffected(DrawProps.CELL_TYPE, DrawProps.CELL_SIZE, DrawProps.CELL_COUNT)) {
            DrawProps.MeshCellType cellType = d_fixedCellCountRB.isSelected() ? DrawProps.MeshCellType.FIXED_COUNT : DrawProps.MeshCellType.FIXED_SIZE;
            d_props.set(DrawProps.CELL_TYPE, cellType);
            if(cellType == DrawProps.MeshCellType.FIXED_COUNT) {
                int[] counts = {d_cellCountX.getValue(), d_cellCountY.getValue(), d_cellCountZ.getValue()};
                d_props.set(DrawProps.CELL_COUNT, counts);
            } else {
                UnitDouble[] sizes = {d_cellSizeX.getValue(), d_cellSizeY.getValue(), d_cellSizeZ.getValue()};
                d_props.set(DrawProps.CELL_SIZE, sizes);
            }
        }
        if (propsAffected(DrawProps.AXIS)) {
            // Selecting "Automatic" stores null under AXIS.
            d_props.set(DrawProps.AXIS, d_axisCB.getSelectedItem());
        }
        if (propsAffected(DrawProps.SLICE_QUANTITY)) {
            d_props.set(DrawProps.SLICE_QUANTITY, d_sliceQuantityCB.getSelectedItem());
        }
        if (propsAffected(DrawProps.SLICE_VECTOR)) {
            d_props.set(DrawProps.SLICE_VECTOR, d_sliceVectorCB.isSelected());
        }
        if (propsAffected(DrawProps.SLICE_CENTERED)) {
            d_props.set(DrawProps.SLICE_CENTERED, d_sliceCenteredCB.isSelected());
        }
    }
}
