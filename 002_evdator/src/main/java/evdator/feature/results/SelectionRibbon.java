/*
 * Provides a selection ribbon section with two read-only unit fields for the DP and FLOW0 node
 * properties. The section is enabled only when the selection shares both properties. Each field is
 * bound to its property through a connection on the editor panel and is labeled with a colored
 * square icon.
 */
package evdator.feature.results;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import net.miginfocom.swing.MigLayout;

import melvotra.gui.ColorIcon;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUnitDoubleField;

import evdator.Intl;
import evdator.actions.CompElementActions;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.MerlinUDF;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;
import evdator.unitsystem.UnitSystem;

class SelectionRibbon implements ISelectionRibbon {

    @Override
    public boolean isEnabled(Set<Object> shared, Set<Object> unshared) {
        // The unshared set is not consulted.
        return shared.contains(NodeProps.DP) && shared.contains(NodeProps.FLOW0);
    }
    
    @Override
    public Collection<SelectionEditorPanel.EditorPanel> getSections() {
        
        // The fields only display values; each one takes the unit category of its unit-system
        // constant.
        final MerlinUDF dp = new MerlinUDF(UnitSystem.PRESSURE);
        dp.setEditable(false);
        final MerlinUDF flow0 = new MerlinUDF(UnitSystem.DESIGN_FLOW_RATE);
        flow0.setEditable(false);
        
        // Both fields get 1.25 times dp's preferred width, truncated to int, so they line up; a
        // width of 80 becomes 100.
        final Dimension prefSize = new Dimension((int) ( dp.getPreferredSize().width * 1.25 ), 
                dp.getPreferredSize().height);
        dp.setPreferredSize(prefSize);
        flow0.setPreferredSize(prefSize);
        
        final SelectionEditorPanel.EditorPanel panel = new SelectionEditorPanel.EditorPanel();
        bind(panel, NodeProps.DP, dp);
        bind(panel, NodeProps.FLOW0, flow0);
        
        panel.setLayout(new MigLayout(""));
        int squareIconDim = 16;
        ColorIcon dPIcon = new ColorIcon(Color.MAGENTA, squareIconDim, 
                squareIconDim, ColorIcon.BORDER);
        ColorIcon flow0Icon = new ColorIcon(Color.GREEN, squareIconDim, 
                squareIconDim, ColorIcon.BORDER);
        guiLabel dPLabel = new guiLabel(Intl.intl("dP:"));
        guiLabel flow0Label = new guiLabel(Intl.intl("Flow0:"));
        dPLabel.setIcon(dPIcon);
        flow0Label.setIcon(flow0Icon);
        
        panel.add(dPLabel, "growy");
        panel.add(dp, "grow");
        panel.add(flow0Label, "growy, newline");
        panel.add(flow0, "grow");
        
        return Arrays.asList(panel);
    }
    
    /**
     * Registers on the panel a connection between the property and the field.
     */
    private void bind(SelectionEditorPanel.EditorPanel editor, Object prop, guiUnitDoubleField control) {
        final PropConnections.IPropConnection binding = new PropConnections.UDPropConnection(
                new CompElementActions.DefProp<>(prop), control);
        editor.addConnection(binding);
    }
    
}
