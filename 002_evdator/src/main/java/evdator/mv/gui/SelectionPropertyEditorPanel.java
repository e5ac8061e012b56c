package evdator.mv.gui;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import melvotra.gui.VerticalLabel;
import melvotra.util.GroupedSequence;

import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.feature.comps.ISelectionTab;

/**
 * Special case of SelectionEditorPanel used to manage tabs in a JTabbedPane.
 *
 */
public class SelectionPropertyEditorPanel extends SelectionEditorPanel<ISelectionTab> {
    private static final long serialVersionUID = 1L;

    /**
     * Fired when tabs transform between hidden and shown states.
     */
    public static final String TAB_SHOWN = "tab-shown";

    /*
     * Contains both the main and hidden panels.
     */
    private final JTabbedPane d_tabs;

    /*
     * A matched set of components that are pair with the editor panels.
     * When the UI hides the panels, we replace the actual elements with the fake setup in this list.
     * They are positionally matched with the d_activePanels list.
     */
    private final List<Component> d_tabPanes = new ArrayList<>();

    /*
     * A matched set of components that are pair with the tab panes above.
     * These are collapsed to have an empty size vs. the real setup.
     */
    private final List<Component> d_fakeTabPanes = new ArrayList<>();

    /*
     * The ix stored from the prior selection tab. Used to hide the tab panel when the same tab is clicked again.
     */
    int d_previousSelectionIx = -1;

    /**
     * Built fresh on every call, so each registered ISelectionTab component adds its entries
     * again. Static because it runs inside the super(...) call, before any instance field is set.
     */
    public static GroupedSequence getSelectionTabSeq() {
        GroupedSequence seq = new GroupedSequence("tabsRoot", 0, null);
        EvdatorApp.getApp().getComponents(ISelectionTab.class).forEach(tab -> tab.addToTabbedPane(seq));
        return seq;
    }

    /**
     * @param vd
     *            The domain to listen to.
     */
    public SelectionPropertyEditorPanel(final EvdatorData vd) {
        super(vd, getSelectionTabSeq());

        setLayout(new MigLayout("insets 0, gap 0, fill", "", ""));
        d_tabs = new JTabbedPane(SwingConstants.RIGHT);
        d_tabs.putClientProperty("JTabbedPane.tabInsets", new Insets(12, 8, 12, 8));

        // A selected index of -1 (no tab selected) swaps every tab to its empty proxy. Any real
        // selection puts the full panes back.
        d_tabs.addChangeListener(e -> {
            setTabPanelVis(d_tabs.getSelectedIndex() >= 0);
        });

        d_tabs.addMouseListener(getCustomTabListener());

        setBorder(BorderFactory.createEmptyBorder());

        add(d_tabs, "top, span, grow");

        updatePanels();
        updateLayout();
    }

    /*
     * Handles the case where the user clicks on the tab that is currently selected.
     * Clicking it again clears the selection, which hides the content pane so it doesn't
     * take up space while the tab labels stay visible.
     */
    private MouseListener getCustomTabListener() {
        return new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                for (int i = 0; i < d_tabs.getTabCount(); i++) {
                    // JTabbedPane selects a tab on mouse press, so by the time of the click the
                    // current selection is already the clicked tab. The check therefore compares
                    // against the index saved after the previous click.
                    if (d_tabs.getBoundsAt(i).contains(e.getPoint()) && i == d_previousSelectionIx) {
                        d_tabs.setSelectedIndex(-1);
                    }
                }
                // Saved after any clearing. A cleared selection stores -1, so the next click on
                // the same tab selects it again instead of toggling it off.
                d_previousSelectionIx = d_tabs.getSelectedIndex();
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        };
    }

    /*
     * Puts the panel in a state where the tab label titles are visible, but the main
     * panes are swapped for their empty proxies when hidden.
     */
    private void setTabPanelVis(boolean show) {
        // Tabs and d_tabPanes are out of step while updateLayout rebuilds them. Events fired
        // during that rebuild are ignored here.
        if (d_tabs.getTabCount() != d_tabPanes.size()) {
            return;
        }
        // Used as the old value below. PropertyChangeSupport drops events whose old and new values
        // are equal, so TAB_SHOWN fires only on a real hidden/shown change.
        boolean wasShown = d_tabs.getComponentAt(0).equals(d_tabPanes.get(0));

        for (int i = 0; i < d_tabs.getTabCount(); i++) {
            if (show) {
                d_tabs.setComponentAt(i, d_tabPanes.get(i));
            } else {
                d_tabs.setComponentAt(i, d_fakeTabPanes.get(i));
            }
        }

        // Re-applies the current look and feel to the whole tree, including the components just
        // swapped in.
        SwingUtilities.updateComponentTreeUI(this);
        firePropertyChange(TAB_SHOWN, wasShown, show);
    }

    /**
     * (from superclass) Returns the set of panels to show based on this editor's configuration and the current selection.
     * <p>
     * This template method allows subclasses to provide their own strategies for choosing what panels are active by default.
     * </p>
     * 
     * @param objs
     *            The current set of objects.
     * @return The full added set of panels (i.e. base + additional).
     */
    @Override
    protected List<EditorPanel> getActivePanels(final Set<ICompElement> objs) {
        Set<Object> propTypes = Composite.getPropTypes(2, objs);
        Set<Object> unshared = Composite.getPropTypes(0, objs);
        // Copied into a new ArrayList so the caller owns a separate, mutable list.
        return new ArrayList<>(loadEditorsFromRibbons(propTypes, unshared));
    }

    @Override
    protected void updateLayout() {
        // Deferred to the event thread, so the rebuild runs after the current call, including
        // construction, has finished.
        EventQueue.invokeLater(() -> {
            // Read before removeAll, which discards the selection.
            d_previousSelectionIx = d_tabs.getSelectedIndex();
            // Cleared before removeAll so the guard in setTabPanelVis skips the change events that
            // the removal fires.
            d_fakeTabPanes.clear();
            d_tabPanes.clear();
            d_tabs.removeAll();

            for (EditorPanel panel : d_activePanels) {
                addTab(panel);
            }

            // Restore the selection to what the user last had and not index 0 (which apparently is the default as we remove + add them in a loop).
            d_tabs.setSelectedIndex(Math.min(d_previousSelectionIx, d_tabs.getTabCount() - 1));

            SwingUtilities.updateComponentTreeUI(this);
        });
    }

    /**
     * Appends the real pane, its proxy and the tab in the same order. Index i in d_tabPanes,
     * d_fakeTabPanes and d_tabs must always refer to the same panel.
     */
    private void addTab(EditorPanel panel) {
        Component styledPanel = appendHeader(panel);
        styledPanel.setName(panel.getTitle());
        d_tabPanes.add(styledPanel);

        JPanel proxyHidden = new JPanel();
        // Zero preferred size, so a hidden tab adds no width or height beside the tab labels.
        proxyHidden.setPreferredSize(new Dimension(0, 0));
        proxyHidden.setName(panel.getTitle() + " [proxy]");
        d_fakeTabPanes.add(proxyHidden);

        int currCount = d_tabs.getTabCount();
        // The title is null because the VerticalLabel set next supplies the text. currCount is the
        // index of this new tab.
        d_tabs.addTab(null, styledPanel);
        d_tabs.setTabComponentAt(currCount, new VerticalLabel(panel.getTitle()));
    }

    private Component appendHeader(EditorPanel panel) {
        // Row 1 holds the title and a separator that grows across column 2. Row 2 holds the
        // editor, spanning both columns.
        JPanel wrapperPanel = new JPanel(new MigLayout("fillx, insets 6 6 6 0", "[][grow]", "[][]"));
        wrapperPanel.add(new JLabel(panel.getTitle()));
        wrapperPanel.add(new JSeparator(), "growx, wrap");
        wrapperPanel.add(panel, "grow, spanx");
        return wrapperPanel;
    }

    public JPanel getThemeAdjustedContainer() {
        JPanel wrapper = new JPanel(new BorderLayout());
        if (UIManager.getLookAndFeel().getClass().getName().equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
            // A -1 inset moves the content one pixel past the wrapper edge. Only these two
            // look-and-feels are adjusted; any other gets no border.
            wrapper.setBorder(BorderFactory.createEmptyBorder(0, 0, -1, 0));
        } else if (UIManager.getLookAndFeel().getClass().getName().equals(FlatLightLaf.class.getName())) {
            wrapper.setBorder(BorderFactory.createEmptyBorder(-1, 0, -1, 0));
        }

        wrapper.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);
        // A Swing component has one parent, so each call moves this panel out of any earlier
        // wrapper.
        wrapper.add(this, BorderLayout.CENTER);
        wrapper.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);
        return wrapper;
    }
}
