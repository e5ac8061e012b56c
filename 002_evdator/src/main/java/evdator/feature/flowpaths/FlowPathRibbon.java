/*
 * Builds the editor ribbon used when the selection contains flow paths. It lazily creates four
 * editor sections: element and color, leakage area, wind pressure, and geometry. Each section
 * binds GUI controls to flow path properties through property connections: initFromProp loads the
 * selection's values into a control, and setProp writes edits back. The sections are built on the
 * first getSections call and then reused from d_sections. A flow-element callback refreshes a
 * read-only base area display. The nested connection classes handle zone buttons, a direction
 * toggle, radio pairs sharing one boolean, the wind section's enabled state and opening the flow
 * element editor.
 */
package evdator.feature.flowpaths;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import melvotra.gui.HTMLBtn;
import melvotra.gui.LinkStatus;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.MerlinOpImpl;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.SelectionRibbonHelper;
import evdator.feature.windprofiles.WindProfile;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.UnitUpdator;
import evdator.gui.guiUtil;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;
import evdator.mv.gui.SelectionEditorPanel.EditorPanel;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinUtil;

/**
 * Selection ribbon for flow paths
 */
public class FlowPathRibbon implements ISelectionRibbon {
    /**
     * Kept as a field because the flow element callback built at the end of createSections reads
     * its selected item from here.
     */
    private guiComboBox<FlowElement> d_flowElementComboBox;
    private HTMLBtn d_flowElementEditBtn;
    private guiComboBox<WindProfile> d_windProfileComboBox;
    /**
     * Filled in creation order by newSection(d_sections), so the ribbon shows sections in the
     * order createSections builds them; an empty list also tells getSections that nothing has been
     * built yet.
     */
    private final List<SelectionEditorPanel.EditorPanel> d_sections = new ArrayList<>();
    private ColorButton d_color;

    /**
     * Appends to d_sections, so it must run only once; getSections guards this by calling it only
     * while the list is empty.
     */
    private void createSections() {
        // create controls
        // flow element
        d_flowElementComboBox = new MerlinComboBox<>(EvdatorApp.getAppData(), FlowElement.class, new FlowElement[0]);
        // Binds the combo box to the FLOW_ELEMENT property, so it shows the selection's shared
        // element and writes a newly chosen element back.
        PropConnections.ComboPropConn<FlowElement> elementConn = new PropConnections.ComboPropConn<>(
            new CompElementActions.DefProp<>(FlowPath.FLOW_ELEMENT),
            d_flowElementComboBox);
        d_flowElementEditBtn = new HTMLBtn(Intl.intl("Edit..."));
        // The edit button is not bound to a value; its connection only decides whether the button
        // is visible and which element it opens.
        EditPropFlowElement editElementConn = new EditPropFlowElement(FlowPath.FLOW_ELEMENT, d_flowElementEditBtn);

        // path direction
        HTMLBtn zone1Button = new HTMLBtn("");
        // Zone buttons start with empty text; ZonePropConn fills in the start and end zone names
        // when the section loads from the selection.
        ZonePropConn zone1Conn = new ZonePropConn(FlowPath.START_ZONE, zone1Button);
        HTMLBtn zone2Button = new HTMLBtn("");
        ZonePropConn zone2Conn = new ZonePropConn(FlowPath.END_ZONE, zone2Button);
        // The left arrow is only the initial text; DirectionPropConn replaces it with the
        // selection's direction on load.
        HTMLBtn directionButton = new HTMLBtn("&larr;");
        DirectionPropConn directionConn = new DirectionPropConn(FlowPath.DIRECTION, directionButton);

        // stated leakage
        PropConnections.BoolPropConnection overwriteMultConn = SelectionRibbonHelper
            .boolConn(FlowPath.OVERWRITE_MULTIPLIER, Intl.intl("Multiplier:"));
        // The checkbox created by the bool connection is reused both in the layout and as the
        // control that governs the multiplier field.
        guiMultiStateCheckBox overwriteMultCheck = overwriteMultConn.getControl();
        PropConnections.UDPropConnection multiplierConn = multiplierConn();
        MerlinUDF multiplierField = (MerlinUDF)multiplierConn.getControl();

        // The base area label and value are not tied to any property; only the onFeChange callback
        // below sets them. The value field is read-only and starts in Unit.ONE until the callback
        // sets the proper display unit.
        guiLabel baseAreaLabel = new guiLabel("");
        MerlinUDF baseAreaValue = new MerlinUDF(Unit.ONE);
        UnitUpdator.addComp(baseAreaValue);
        baseAreaValue.setEditable(false);

        // wind pressure
        guiRadioButton constantWindPressureRadio = new guiRadioButton(Intl.intl("Constant:"));
        PropConnections.UDPropConnection windPressureConn = SelectionRibbonHelper.udConn(FlowPath.WIND_PRESSURE, UnitSystem.PRESSURE);
        MerlinUDF windPressureField = (MerlinUDF)windPressureConn.getControl();

        guiRadioButton variableWindPressureRadio = new guiRadioButton(Intl.intl("Variable:"));
        d_windProfileComboBox = new MerlinComboBox<>(EvdatorApp.getAppData(), WindProfile.class, new WindProfile[0]);
        PropConnections.ComboPropConn<WindProfile> windProfileConn = new PropConnections.ComboPropConn<>(
            new CompElementActions.DefProp<>(FlowPath.WIND_PROFILE),
            d_windProfileComboBox);

        PropConnections.UDPropConnection relHtConn = SelectionRibbonHelper.udConn(FlowPath.RELATIVE_ELEVATION, UnitSystem.LENGTH);

        // The group object is not kept, but each radio's model still refers to it;
        // BoolRadioPropConn later reaches it through getModel().getGroup() to clear both radios.
        new guiButtonGroup(constantWindPressureRadio, variableWindPressureRadio);

        // set up enabling/disable
        LinkStatus.link(overwriteMultCheck, multiplierField);
        LinkStatus.link(constantWindPressureRadio, windPressureField);
        LinkStatus.link(variableWindPressureRadio, d_windProfileComboBox);

        // color
        d_color = guiUtil.newColorButton();
        PropConnections.ColorConn colorConn = new PropConnections.ColorConn(d_color, FlowPath.COLOR);
        PropConnections.BoolPropConnection overwriteColorConn = SelectionRibbonHelper.boolConn(FlowPath.OVERWRITE_COLOR, Intl.intl("Color:"));
        guiMultiStateCheckBox d_overwriteColor = overwriteColorConn.getControl();

        LinkStatus.link(d_overwriteColor, d_color);

        // Declared outside its block because the flow element listener is added to section1 after
        // all the sections are built.
        EditorPanel section1 = newSection(d_sections);
        {
            // Section 1 - elements and color
            section1.addConnection(elementConn);
            section1.addConnection(editElementConn);
            section1.addConnection(colorConn);
            section1.addConnection(overwriteColorConn);

            section1.add(createTitleLabel(Intl.intl("Properties")), "wrap");

            // Inner panels from newSection() without a list are not added to d_sections; they only
            // lay out controls, while the connections stay on the outer section.
            guiPanel flowCalcSect = newSection();
            flowCalcSect.add(new guiLabel(Intl.intl("Element:")));
            flowCalcSect.add(d_flowElementComboBox, "wmax 180px");
            flowCalcSect.add(d_flowElementEditBtn, "wrap");
            flowCalcSect.add(d_overwriteColor);
            flowCalcSect.add(d_color, "wrap");

            section1.add(flowCalcSect, "gapbefore 20px, span");
        }

        {
            // Section 2 - Leakage Area
            EditorPanel section2 = newSection(d_sections);
            section2.addConnection(overwriteMultConn);
            section2.addConnection(multiplierConn);

            section2.add(createTitleLabel(Intl.intl("Leakage Area")), "wrap");

            guiPanel leakageAreaSect = newSection();
            leakageAreaSect.add(baseAreaLabel);
            leakageAreaSect.add(baseAreaValue, "wrap");
            leakageAreaSect.add(overwriteMultCheck);
            leakageAreaSect.add(multiplierField);

            section2.add(leakageAreaSect, "gapbefore 20px");
        }

        {
            // Section 3 - Wind pressure
            EditorPanel section3 = newSection(d_sections);
            // Watches both the start and end zone so the whole wind section is enabled only when a
            // path touches the ambient zone.
            WindPanelPropConn windPanelPropConn = new WindPanelPropConn(
                Arrays.asList(new Object[] {
                    new CompElementActions.DefProp<>(FlowPath.START_ZONE),
                    new CompElementActions.DefProp<>(FlowPath.END_ZONE) }),
                section3);
            section3.addConnection(windPanelPropConn);
            // note - the constantWindPressureRadio is hooked up to a custom prop conn
            // in order to simulate ButtonGroups
            section3.addConnection(new BoolRadioPropConn(FlowPath.CONSTANT_WIND_PRESSURE, constantWindPressureRadio,
                    true));
            // Both radios bind to the same property with opposite values; only the selected one
            // writes, so the pair acts as a single boolean editor.
            section3.addConnection(new BoolRadioPropConn(FlowPath.CONSTANT_WIND_PRESSURE, variableWindPressureRadio,
                    false));
            section3.addConnection(windPressureConn);
            section3.addConnection(windProfileConn);

            guiLabel windPressureTitle = new guiLabel(Intl.intl("Wind Pressure"));
            windPressureTitle.setFont(windPressureTitle.getFont().deriveFont(Font.BOLD));

            guiPanel windPressureSect = newSection();

            section3.add(createTitleLabel(Intl.intl("Wind Pressure")), "wrap");

            windPressureSect.add(constantWindPressureRadio);
            windPressureSect.add(windPressureField, "wrap");
            windPressureSect.add(variableWindPressureRadio);
            windPressureSect.add(d_windProfileComboBox, "growx");

            section3.add(windPressureSect, "gapbefore 20px");
        }

        {
            // Section 4 - Geometry
            EditorPanel section4 = newSection(d_sections);
            section4.addConnection(relHtConn);
            section4.addConnection(zone1Conn);
            section4.addConnection(zone2Conn);
            section4.addConnection(directionConn);

            guiLabel relElevLabel = new guiLabel(Intl.intl("Rel. Height:"));
            relElevLabel.setToolTipText(Intl.intl("Elevation relative to floor level."));
            guiLabel powFlowDirLabel = new guiLabel(Intl.intl("Direction:"));
            powFlowDirLabel.setToolTipText(Intl.intl("Direction of positive flow in results."));

            section4.add(createTitleLabel(Intl.intl("Geometry")), "wrap");
            section4.add(relElevLabel, "gapbefore 20px");
            section4.add(relHtConn.getControl(), "wrap");
            section4.add(powFlowDirLabel, "gapbefore 20px");
            // Lays out start zone, direction arrow and end zone in one row, so the arrow reads as
            // the flow direction between the two zones.
            guiPanel zoneSect = new guiPanel(new MigLayout("insets 0, align center"));
            zoneSect.add(zone1Button);
            zoneSect.add(directionButton);
            zoneSect.add(zone2Button);
            section4.add(zoneSect);
        }

        // setup callback
        Consumer<FlowElement> onFeChange = (fe) -> {
            if(fe == null) {
                return;
            }

            Unit baseAreaValueUnit;
            UnitDouble baseAreaValueValue;

            String baseAreaLabelText;
            String overwriteCtrlText;

            FlowElement.PowerlawModel model = fe.get(FlowElement.POWERLAW_MODEL);
            UnitSystem us = EvdatorApp.getApp().getUnitSystem();

            if(model == FlowElement.PowerlawModel.LEAKAGE_AREA) {
                FlowElement.LeakageAreaType laType = fe.get(FlowElement.LEAKAGE_AREA_TYPE);
                FlowElement.LeakageAreaTypeInfo laTypeInfo = new FlowElement.LeakageAreaTypeInfo(laType);

                baseAreaValueUnit = us.getUnit(laTypeInfo.unit);
                baseAreaValueValue = fe.get(laTypeInfo.prop);

                baseAreaLabelText = laTypeInfo.get(
                    () -> Intl.intl("Area:"),
                    () -> Intl.intl("Height:"),
                    () -> Intl.intl("Item:")
                );
                overwriteCtrlText = laTypeInfo.get(
                    () -> Intl.intl("Items:"),
                    () -> Intl.intl("Length:"),
                    () -> Intl.intl("Area:")
                );
            } else {
                baseAreaLabelText = Intl.intl("Area:");
                overwriteCtrlText = Intl.intl("Items:");

                baseAreaValueUnit = us.getArea();
                baseAreaValueValue = fe.get(FlowElement.CROSS_SECTIONAL_AREA);
            }

            baseAreaLabel.setText(baseAreaLabelText);
            // Relabels the multiplier checkbox so that it names what the multiplier counts for the
            // current element type.
            overwriteMultConn.getControl().setText(overwriteCtrlText);
            baseAreaValue.setDisplayUnit(baseAreaValueUnit);
            baseAreaValue.setValue(baseAreaValueValue);
        };

        // Registered twice: as a connection on section1 so it runs whenever the section reloads
        // from the selection, and as an item listener so it also runs when the user picks another
        // element.
        section1.addConnection(SelectionRibbonHelper.getPropConnListener((evt) -> onFeChange.accept((FlowElement)d_flowElementComboBox.getSelectedItem())));
        d_flowElementComboBox.addItemListener((evt) -> onFeChange.accept((FlowElement)d_flowElementComboBox.getSelectedItem()));
    }

    /**
     * Untracked panel with zero insets and centred content, used for both sections and inner
     * layout groups.
     */
    private EditorPanel newSection() {
        return new EditorPanel(new MigLayout("insets 0, align center"));
    }

    private EditorPanel newSection(List<EditorPanel> sections) {
        EditorPanel panel = newSection();
        sections.add(panel);
        return panel;
    }

    /**
     * Derives a bold copy of the label's current font, so the size and family stay unchanged.
     */
    private guiLabel createTitleLabel(String title) {
        guiLabel label = new guiLabel(title);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    /**
     * The ribbon applies whenever START_COMP is among the properties that all selected objects
     * share; unshared properties are ignored.
     */
    @Override
    public boolean isEnabled(Set<Object> shared, Set<Object> unshared) {
        return shared.contains(FlowPath.START_COMP);
    }

    /**
     * Builds the sections on first use and returns the same list on every later call.
     */
    @Override
    public Collection<EditorPanel> getSections() {
        if(d_sections.isEmpty()) {
            createSections();
        }

        return d_sections;
    }

    /**
     * Displays a zone name and, on click, makes that zone the selection; it never writes the zone
     * property, so setProp does nothing.
     */
    public static class ZonePropConn extends PropConnections.ASinglePropConnection<HTMLBtn> {
        public ZonePropConn(Object prop, HTMLBtn control) {
            super(new CompElementActions.DefProp<>(prop), control);

            control.addActionListener(this);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
            // no-op
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
            // Listeners are cleared on every refresh before a new click action is added for the
            // zone now shown.
            comp.clearListeners();
            Object value = ((CompElementActions.IObjectProp)prop).get(EvdatorApp.getAppData(), objs);

            // When the value is not a single room, for example when the selected paths have
            // different zones, the button shows <mixed> and gets no click action.
            if(!ISchematicRoom.class.isInstance(value)) {
                comp.setText(Intl.intl("&lt;mixed&gt;"));
                return;
            }

            ISchematicRoom zone = (ISchematicRoom)value;
            comp.setText(MerlinUtil.getName(zone));

            // The ambient zone shows its name but gets no click action, so it cannot be selected
            // from here.
            if(zone.equals(FlowPath.AMBIENT_ZONE)) {
                return;
            }

            comp.addActionListener(evt -> {
                // The op holds the write lock for the whole change and records an undo entry that
                // restores the previous selection before replacing it with the zone;
                // try-with-resources releases the lock on every exit.
                AMerlinOp op = new MerlinOpImpl((app_, md_) -> {
                    try(EvdatorData.WriteLock lock = md_.lockWrite()) {
                        Undo.begin(Intl.intl("Select Zone"));
                        Undo.insertUndoEntry_restoreSelection(md_);

                        md_.selection.set(zone);

                        Undo.end(md_);

                        return;
                    }
                });

                UIHook.run(UIHook.getComponent(evt), "FlowPathRibbon.ZonePropConn.initFromProp", op, 0);
            });
        }
    }

    /**
     * Lets one radio button edit a boolean property: the radio counts as on when the property
     * equals d_valueWhenSelected.
     */
    public static class BoolRadioPropConn extends PropConnections.ASinglePropConnection<guiRadioButton> {
        private final boolean d_valueWhenSelected;

        public BoolRadioPropConn(Object prop, guiRadioButton control, boolean valueWhenSelected) {
            super(new CompElementActions.DefProp<>(prop), control);

            d_valueWhenSelected = valueWhenSelected;

            control.addItemListener(this);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, guiRadioButton comp) {
            if(objs.isEmpty()) {
                return;
            }

            // Only the selected radio of a pair writes. For example, when the user clicks
            // Variable, its connection writes false and the Constant connection returns here, so
            // the two never write opposite values.
            if(!comp.isSelected()) {
                return;
            }

            SelectionEditorPanel.setPropRecursive(Intl.intl("Set Wind Pressure"), prop, objs, d_valueWhenSelected);
            comp.setModified(false);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiRadioButton comp) {
            if(objs.isEmpty()) {
                return;
            }

            Object value = ((CompElementActions.IObjectProp)prop).get(EvdatorApp.getAppData(), objs);

            // A non-Boolean value means a mixed selection, so the whole group is cleared and
            // neither radio appears chosen.
            if(!Boolean.class.isInstance(value)) {
                ButtonGroup group = comp.getModel().getGroup();

                if(group != null) {
                    group.clearSelection();
                }
            }

            // For example, with a value of true the Constant radio (true when selected) turns on
            // and the Variable radio (false) turns off; a mixed value turns both off.
            comp.setSelected(Boolean.class.isInstance(value) && ((Boolean)value) == d_valueWhenSelected);
            comp.setModified(false);
        }
    }

    /**
     * Edits the boolean flow direction through arrow text on a button; the button text is the only
     * place the current direction is stored.
     */
    public static class DirectionPropConn extends PropConnections.ASinglePropConnection<HTMLBtn> {
        private static final String POSITIVE = "&rarr;";
        private static final String NEGATIVE = "&larr;";

        /**
         * A button has no edit state of its own, so this flag stands in for isModified: it is set
         * on a click and cleared after a write or a reload.
         */
        private boolean d_modified = false;

        public DirectionPropConn(Object prop, HTMLBtn control) {
            super(new CompElementActions.DefProp<>(prop), control);

            control.clearListeners();
            // A click cycles the direction: the mixed state becomes positive, and a set direction
            // flips.
            control.addActionListener(evt -> {
                Boolean direction = parse(control);

                if(direction == null) {
                    direction = true;
                } else {
                    direction = !direction;
                }

                d_modified = true;
                control.setText(format(direction));
            });

            control.addActionListener(this);
        }

        /**
         * Maps the right arrow to true, the left arrow to false, and any other text (such as the
         * mixed marker) to null.
         */
        private static Boolean parse(HTMLBtn comp) {
            if(comp.getText().contains(POSITIVE)) {
                return true;
            }

            if(comp.getText().contains(NEGATIVE)) {
                return false;
            }

            return null;
        }

        /**
         * A null direction becomes the escaped "<>" marker, which parse reads back as null.
         */
        private static String format(Boolean dir) {
            return dir != null ?
                (dir ? POSITIVE : NEGATIVE):
                "&lt;&gt;";
        }

        @Override
        protected boolean isModified(HTMLBtn comp) {
            return d_modified;
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
            // Nothing is written for null text, an empty selection or the mixed marker, so loading
            // a mixed selection never overwrites the paths' directions.
            if(comp.getText() == null) {
                return;
            }

            if(objs.isEmpty()) {
                return;
            }

            Boolean direction = parse(comp);

            if(direction == null) {
                return;
            }

            SelectionEditorPanel.setPropRecursive(Intl.intl("Set Flow Direction"), prop, objs, direction);
            d_modified = false;
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
            if(objs.isEmpty()) {
                return;
            }

            Object val = ((CompElementActions.IObjectProp)prop).get(EvdatorApp.getApp().getData(), objs);

            // A non-Boolean value (a mixed selection) shows the "<>" marker.
            String text = format(val instanceof Boolean ? (Boolean)val : null);
            comp.setText(text);
            d_modified = false;
        }
    }

    /**
     * Display-only connection: it enables or disables its whole panel from the zone properties and
     * never writes, so setProps does nothing.
     */
    public static class WindPanelPropConn extends PropConnections.AMultiPropConnection<EditorPanel> {
        public WindPanelPropConn(Collection<Object> props, EditorPanel control) {
            super(props, control);
        }

        @Override
        public void setProps(Collection<Object> props, Collection<? extends ICompElement> objs, EditorPanel comp) {
            // no-op
        }

        @Override
        public void initFromProp(Collection<Object> props, Collection<? extends ICompElement> objs, EditorPanel panel) {
            boolean connectedToAmbient = false;

            for(Object prop : props) {
                Object value = ((CompElementActions.IObjectProp)prop).get(EvdatorApp.getAppData(), objs);
                // Values that are not a SchematicRoom, such as mixed ones, are skipped and
                // therefore do not count as ambient.
                if(!SchematicRoom.class.isInstance(value)) {
                    continue;
                }

                SchematicRoom zone = (SchematicRoom)value;

                // A single ambient endpoint is enough. For example, start = a room and end =
                // ambient gives true, so the panel is enabled.
                connectedToAmbient |= zone.equals(FlowPath.AMBIENT_ZONE);
            }

            panel.setEnabled(connectedToAmbient);
        }
    }

    /**
     * The multiplier field's display unit follows the stored value: UnitSystem.getType finds the
     * kind of unit the value carries, and the current unit system supplies its unit of that kind
     * before the base class fills in the value.
     */
    public static PropConnections.UDPropConnection multiplierConn() {
        MerlinUDF field = new MerlinUDF(Unit.ONE);
        return new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(FlowPath.MULTIPLIER), field) {
            @Override
            public void initFromVal(Object val, guiValueField<UnitDouble> comp) {
                if(UnitDouble.class.isInstance(val) && val != null) {
                    UnitDouble udVal = (UnitDouble)val;
                    UnitSystem us = EvdatorApp.getAppData().getUnitSystem();
                    int unitType = UnitSystem.getType(udVal.getUnit());
                    field.setDisplayUnit(us.getUnit(unitType));
                }

                super.initFromVal(val, comp);
            }
        };
    }

    /**
     * Shows the Edit button only when the selection resolves to one FlowElement, and binds it to
     * open that element; the connection never writes.
     */
    public static class EditPropFlowElement extends PropConnections.ASinglePropConnection<HTMLBtn> {
        public EditPropFlowElement(Object prop, HTMLBtn control) {
            super(prop, control);
            control.addFocusListener(this);
            control.addKeyListener(this);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
            // no-op
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
            // The button is hidden and its listeners cleared on every refresh, then shown and
            // given a new action only for a single FlowElement value.
            Object val = Composite.getProperty(prop, objs);
            comp.setVisible(false);

            comp.clearListeners();

            if(val instanceof FlowElement) {
                FlowElement elem = (FlowElement)val;
                comp.setVisible(true);

                comp.addActionListener(new EditPropFlowElementAction(elem));
            }
        }

        /**
         * Runs through UIHook as its own op: actionPerformed hands this object to UIHook.run, and
         * run opens the flow element manager dialog for d_elem.
         */
        private static class EditPropFlowElementAction extends AMerlinOp implements ActionListener {
            private static FlowElement d_elem;

            public EditPropFlowElementAction(FlowElement elem) {
                d_elem = elem;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                UIHook.run(UIHook.getComponent(e), "EditFlowElementAction", this, 0);
            }

            @Override
            public void run(EvdatorApp app, EvdatorData md) {
                EditFlowElementsMgrOp.showDlg(app, md, d_elem);
            }
        };
    }
}
