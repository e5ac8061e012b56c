/*
 * Lets the user connect two HVAC nodes, either by clicking or by picking them in a value editor,
 * and previews the duct as it goes. Each click or editor pick is stored in the click history.
 * pointAdded then scans that history through getNodes: after one node it shows a green marker and
 * a dashed rubber-band line, and after two it shows a DuctGeom, finishing once the second node is
 * committed. The snap filter and updateEditorState read the same history, so the editor asks for
 * Node A until a committed node exists, then for Node B.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.gui.NamedObjFormat;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.ValueEditor;
import melvotra.gui.guiFormattedFld;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.SnapInfo;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.RayPointProx;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Tool for drawing an HVAC duct between two HVAC nodes.
 */
public class DrawHvacDuctTool extends ADrawTool {
    private static final String VALTYPE_NODE1 = "NODE1";
    private static final String VALTYPE_NODE2 = "NODE2";
    /**
     * Duct built from the first two nodes in the history. It stays null until two nodes are seen,
     * is cleared on reset, and decides whether finish reports success.
     */
    private HvacDuct.DuctGeom d_geom;

    public DrawHvacDuctTool(IToolController mv, DrawProps toolProps) {
        super(mv, toolProps, DrawProps.GeomSpace.S1D);
        final Predicate<HvacNode> nodeFilter = HvacDuct.getNodeFilter();
        // The snap filter accepts only HvacNode objects that also pass HvacDuct's node filter.
        setSnapInfo(SnapMode.FILTERED_ONE_PASS,
                new DefaultFilter(HvacNode.class) {
                    @Override
                    public boolean acceptPickObject(Object obj) {
                        //make sure we don't snap-to and attach to the same node twice;
                        if (!(obj instanceof HvacNode)) {
                            return false;
                        }
                        HvacNode node = (HvacNode) obj;
                        // Rejecting the node of the last committed click stops a duct from
                        // starting and ending on the same node. When nothing is committed yet,
                        // getNode yields null and this check rejects nothing.
                        MouseHistory.Point lastPoint = DrawHvacDuctTool.this.getClickHistory().getLastCommittedPoint();
                        HvacNode lastNode = getNode(lastPoint);
                        if (lastNode == node) {
                            return false;
                        }
                        return nodeFilter.test(node);
                    }
                });
    }

    @Override
    protected void initValueEditor(ValueEditor editor) {
        // Both choices share one formatter, limited to HvacNode.
        NamedObjFormat<HvacNode> format = new NamedObjFormat<>(EltaBex.getApp().getMediator(),
                EltaBex.getApp().getMediator().getObstructions(), HvacNode.class);
        editor.addChoice(VALTYPE_NODE1, new ValueEditor.Choice(Intl.intl("Node A"), new guiFormattedFld(format, null)));
        editor.addChoice(VALTYPE_NODE2, new ValueEditor.Choice(Intl.intl("Node B"), new guiFormattedFld(format, null)));
    }

    @Override
    public void valueEditorChanged(ValueEditor editor, boolean commit) {
        HvacNode node = (HvacNode) editor.getValue();
        if (node != null) {
            //add this point to history and update
            Point3d p = node.getLocation();
            // Builds a synthetic vertex snap so that a node picked in the editor is recorded like
            // a click on it. Without a view, the screen position falls back to (0,0,0).
            Point3d sc = getView() != null ? getView().worldToScreen(p) : new Point3d();
            Point2d p2d = new Point2d(sc.x, sc.y);
            Collection<IsectInfo> ii = Collections.singleton(new IsectInfo(GeomType.VERTEX, node, p, () -> new Point(p),
                    null, IPrimElements.NONE, IPrimProps.DEF, new RayPointProx(sc.z, 0.0)));
            // The single IsectInfo serves both as the snap list and as the only pass, so getNode
            // finds the node in it.
            SnapInfo si = new SnapInfo(System.currentTimeMillis(), p2d, p, ii, new Collection[]{ii});
            getClickHistory().addPoint(si, commit);
            if (commit) {
                //create worldPos point to update current position
                SnapInfo currLoc = getP1();
                if (currLoc != null) {
                    getClickHistory().addPoint(currLoc, false);
                }
            }
        }
        updateEditorState(false);
    }

    @Override
    protected void updateEditorState(boolean fromMouseEvent) {
        ValueEditor editor = getValueEditor();
        // Only committed nodes count here, so hovering over a node does not switch the prompt to
        // Node B.
        String valType = getNodes(true).isEmpty() ? VALTYPE_NODE1 : VALTYPE_NODE2;
        editor.setValueType(valType);
        if (fromMouseEvent) {
            MouseHistory history = getClickHistory();
            HvacNode currNode = null;
            if (!history.getHistory().isEmpty()) {
                // On mouse events the editor shows the node of the newest history entry, or null
                // if that entry snapped to no node.
                MouseHistory.Point p = history.getHistory().getLast();
                currNode = getNode(p);
            }
            editor.setValue(currNode);
        }
    }

    @Override
    public Class<? extends IGeom> getGeomType() {
        return HvacDuct.DuctGeom.class;
    }

    @Override
    public Point3d getAngledSnapBasis() {
        // No angled-snap basis and no working-plane snapping; the endpoints come from node snaps.
        return null;
    }

    @Override
    protected boolean getSnapToWorkingPlane() {
        return false;
    }

    @Override
    public void finish() {
        // Reports success only when a duct geometry was built.
        fireFinish(d_geom != null);
        super.finish();
    }

    @Override
    public void reset() {
        // Clears preview slot 0 before dropping the duct.
        fireRemove(0);
        d_geom = null;
        super.reset();
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        List<HvacNode> nodes = getNodes(false);
        // Uses the first two nodes in the history, committed or not, so the duct previews while
        // the second node is only hovered. For example, click A, hover B: the duct previews; click
        // B: the tool finishes.
        if (nodes.size() >= 2) {
            d_geom = new HvacDuct.DuctGeom(nodes.get(0), nodes.get(1));
            fireUpdate(0, GeomNodeUtil.newNode(d_geom), null);
            if (p.committed) {
                finish();
            }
        } else if (nodes.size() == 1) {
            // With one node, draws a green vertex of size 10.0 at it and a stippled edge of width
            // 3.0 from it to the new point p.p.
            List<IGeom> geoms = new ArrayList<>(2);
            PropsBuilder props = new PropsBuilder();
            geoms.add(new Point(nodes.get(0).getLocation()));
            props.add(new IPrimProps.Vertex(Color.GREEN, 10.0));
            geoms.add(new LineSeg(nodes.get(0).getLocation(), p.p));
            props.add(new IPrimProps.Edge(Color.GREEN, 3.0, IPrimProps.DEF_STIPPLE, 0));
            fireUpdate(0, GeomNodeUtil.newNode(GeomUtil.group(geoms)), props.finalizeProps());
        } else if (nodes.isEmpty()) {
            // With no node, replaces slot 0 with empty display geometry.
            fireUpdate(0, DisplayGeom.EMPTY.node, DisplayGeom.EMPTY.props);
        }
        repaintSurface();
    }

    /**
     * Walks the history in order, skipping uncommitted points when asked and any point that
     * snapped to no node. A node clicked twice appears twice.
     */
    protected List<HvacNode> getNodes(boolean committedOnly) {
        List<HvacNode> nodes = new ArrayList<>();
        for (MouseHistory.Point prevp : getClickHistory().getHistory()) {
            if (committedOnly && !prevp.committed) {
                continue;
            }
            HvacNode node = getNode(prevp);
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Returns the first HvacNode among a point's snap hits, or null for a null point, a point
     * without snap data, or a point with no node hit.
     */
    private static HvacNode getNode(MouseHistory.Point p) {
        if (p != null && p.snap != null) {
            for (IsectInfo ii : p.snap.snaps) {
                if (ii.obj instanceof HvacNode) {
                    return (HvacNode) ii.obj;
                }
            }
        }
        return null;
    }
}
