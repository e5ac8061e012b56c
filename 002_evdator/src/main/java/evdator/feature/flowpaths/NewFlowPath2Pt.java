/*
 * Creates a flow path from two picks on schematic room walls, made either by two left clicks or by
 * a press, drag and release. NewFlowPath2Pt builds its builder, display, Tool and panel in init,
 * so init must run before any getter is used. Func stores the start and end picks from mouse
 * events and updates a preview that Tool draws through its GeomDisplay, which is in the tool scene
 * only while the tool is active. On completion Func resolves each pick to a room wall, rejects
 * invalid pairs, writes the location into the tool's properties and creates the path. A
 * right-button release cancels and clears the picks.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.io.TeciLogging;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.tools.transform.ATransformTool;
import melvotra.units.UnitDouble;
import melvotra.util.GroupedSequence;
import melvotra.util.Pair;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.builders.ToolName;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.RoomUtil;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.ITool;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.MerlinTool;
import evdator.mv.tools.RoomSnapConstraint;

public class NewFlowPath2Pt implements ITool<FlowPathBuilder> {

	/**
	 * Loaded once when the class loads, from an SVG resource next to FlowPath, at 16 pixels.
	 */
	public static final ImageIcon icon_route_2pt = guiUtil.loadIconSvg(
			FeatureUtil.getRequiredResource(FlowPath.class, "icons/route-2pt.svg"), 16);

	/**
	 * All five fields stay null until init assigns them.
	 */
	private FlowPathBuilder d_builder;
	private FlowPathBuilder.Display d_display;

	private ModelView d_mv;
	private Tool d_tool;
	private NewFlowPathPanel d_panel;

	@Override
	public void init(ModelView mv) {
		d_mv = mv;
		d_builder = new FlowPathBuilder();
		d_display = new FlowPathBuilder.Display(mv);
		d_tool = new Tool(mv);
		d_panel = new NewFlowPathPanel(mv.getData(), FlowPathBuilder.Mode.TWO_POINT);
	}

	@Override
	public ModelScene getScene() { return d_mv.getToolScene(); }

	@Override
	public APropEditPanel<FlowPathBuilder> getPanel() { return d_panel; }

	@Override
	public FlowPathBuilder getBuilder() { return d_builder; }

	@Override
	public FlowPathBuilder.Display getDisplay() { return d_display; }

	@Override
	public MerlinTool<FlowPathBuilder> getTool() { return d_tool; }

	@Override
	public String getName() { return ToolName.NEW_FLOW_PATH_MULTI.get(); }

	@Override
	public String getTooltip() { return Intl.intl("Create a flow path between two walls"); }

	@Override
	public Icon getIcon() { return icon_route_2pt; }

	@Override
	public void addToolbarItem(GroupedSequence root) {
		root.getNode("create").add(21, d_tool);
	}

	/**
	 * Pairs the shared tool machinery with a Func that handles input, and owns the GeomDisplay
	 * that shows the preview points and line.
	 */
	public static class Tool extends MerlinTool<FlowPathBuilder>
			implements IConditionallyEnabledTool
	{
		public Tool(ModelView mv) {
			super(mv, new Func());
			clearSnapInfo();
			this.mv = mv;
			geom = new GeomDisplay(mv.getDisplayProps(), new ATransformTool.GeomSrc());
		}

		public final ModelView mv;
		private final GeomDisplay geom;

		public ModelScene getScene() { return mv.getToolScene(); }

		/**
		 * The cast holds because the constructor always installs an ATransformTool.GeomSrc. Each
		 * call replaces the whole preview rather than adding to it.
		 */
		public void updateDisplay(IGeomNode geom, IPropsSrc props) {
			ATransformTool.GeomSrc source = (ATransformTool.GeomSrc)this.geom.getSource();
			source.display = new DisplayGeom(geom.bakeIfRecommended(), props);
			this.geom.update();
			repaintSurface();
		}

		@Override
		public void reset() {
			// Properties and preview are cleared before the base reset runs.
			props().reset(false);
			updateDisplay(DisplayGeom.EMPTY.node, DisplayGeom.EMPTY.props);
			super.reset();
		}

		@Override
		public boolean cancel() {
			props().cancel();
			return super.cancel();
		}

		@Override
		public void activate() {
			// Repainting is paused around the scene change so the added objects appear in a single
			// repaint.
			pauseRepaint();
			getScene().addObjects(geom);        // add display objects (the wire)
			resumeRepaint(true);
			super.activate();
		}

		@Override
		public void deactivate() {
			pauseRepaint();
			getScene().removeObjects(geom);    // remove tool display stuff
			resumeRepaint(true);
			props().reset(true);
			super.deactivate();
		}

		/**
		 * Enabled only when at least one SchematicRoom exists across the floors and at least one
		 * FlowElement exists in the flow element component data.
		 */
		@Override
		public boolean isEnabled(EvdatorData vd) {
			//	requires both schematic rooms and flow elements to be present
			return !vd.floors.flatten(SchematicRoom.class).isEmpty()
				&& !vd.getComponentData(FlowElementData.GUID)
					.flatten(FlowElement.class).isEmpty();
		}
	}

	/**
	 * Holds the pick state for one path: startIsect, endIsect and wasDragged. The private reset
	 * clears all three together with the tool.
	 */
	public static class Func extends AToolFunction<Tool> {
		public static final int POINT_SIZE = 5;
		public static final int LINE_WIDTH = 2;

		private IsectInfo startIsect;
		private IsectInfo endIsect;

		/**
		 * Set by any drag and cleared only by reset, so hover previews stay off for the rest of
		 * the current path.
		 */
		private boolean wasDragged = false;

		/**
		 * If the two connections lie on different levels, or on the same wall, the second endpoint
		 * becomes a copy of the first. Two different walls of the same room cancel creation. After
		 * creation, every flow path on the first wall is told that it changed.
		 */
		private void create(Tool tool) {
			final Pair<ConnectionInfo, ConnectionInfo> conn = findConnectionInfo(tool);
			if(conn == null)
				return;

			ConnectionInfo conn1 = conn.v1;
			ConnectionInfo conn2 = conn.v2;
			if(!FlowPathUtil.shareLevel(conn1.room, conn2.room))
				conn2 = conn1;
			if(conn1.wall.equals(conn2.wall))
				conn2 = conn1;
			else if(conn1.room == conn2.room)	//	two different walls of the same room are rejected
				return;

			final EvdatorData vd = (EvdatorData)conn1.room.getDomain();
			assert vd != null;

			try {
				//	run a path between the points to check if other walls are in the way
				final ConnectionInfo c1 = conn1;
				final ConnectionInfo c2 = conn2;
				// The filter skips the two end walls. Any other wall found between the points runs
				// the second callback, whose exception aborts creation through the catch below.
				FlowPathUtil.findWallsBetweenPoints(vd, conn1.wallPt, conn2.wallPt,
						(r, w) -> !w.equals(c1.wall) && !w.equals(c2.wall),
						(r, w) -> { throw new CancellationException(); });
			}
			catch(CancellationException e) { return; }	//	at least one wall between the points

			tool.props().set(FlowPathBuilder.MODE, FlowPathBuilder.Mode.TWO_POINT);
			tool.props().setLocation(conn1.room, conn2.room, conn1.wall, conn2.wall,
					conn1.normal, conn2.normal, conn1.wallPt, conn2.wallPt);
			tool.props().create();

			List<FlowPath> fps = FlowPathUtil.getFlowPaths(conn1.room, conn1.wall);
			for(FlowPath fp : fps)
				fp.changedEvt();
		}

		/**
		 * Returns the first wall of the room that both overlaps the slice bounds (within 1e-6) and
		 * intersects the slice, plus a point on that intersection segment; returns null if there
		 * is none.
		 */
		private Pair<ISchematicRoom.IWallComponent, Point3d> getWallInRoomSlice(ISchematicRoom room, AABox bounds, IPolygon slice,
				double elevation)
		{
			final ISchematicRoom.IWallComponent[] resultWall = { null };
			final LineSeg[] intersection = { null };

			try {
				room.getGeom().find(new AABoxTest(bounds, 1e-6), (prim, ctmt) -> {
					IGeomNode.FoundPrimitive fprim = (IGeomNode.FoundPrimitive)prim;

					//	find a wall by intersecting it with the slice
					Optional<ISchematicRoom.IWallComponent> wall = RoomUtil.getWall(fprim.elements);
					if(wall.isEmpty())
						return;
					LineSeg wallIsect = FlowPathUtil.sliceInterWall(slice, room, wall.get());
					if(wallIsect == null)
						return;

					resultWall[0] = wall.get();
					intersection[0] = wallIsect;
					// Stops find() at the first match, so later primitives are not examined.
					throw new RuntimeException();
				});
			}
			catch(RuntimeException e) {
				TeciLogging.logFlowControlException(e);   // find() is ended early with an exception
			}

			if(resultWall[0] == null)
				return null;

			// The fraction along the segment is elevation divided by level height, or 0.5 without
			// a level. For example, a level of height 3 with elevation 1.2 gives t = 0.4.
			double t = 0.5;
			Floor level = room.getLevel();
			if(level != null)
				t = elevation / level.getHeight().get(Geometry.LENGTH_UNIT);

			// Flipping keeps t measured from the segment's lower end, so with p1 above p2 the 0.4
			// above becomes 0.6.
			if(intersection[0].p1.z > intersection[0].p2.z)
				t = 1 - t;

			return new Pair<>(resultWall[0], intersection[0].get(t));
		}

		/**
		 * Returns null when a pick is missing or no wall can be found for either pick. When only
		 * one pick resolves to a wall, both entries of the pair are that connection.
		 */
		private Pair<ConnectionInfo, ConnectionInfo> findConnectionInfo(Tool tool) {
			if(startIsect == null || endIsect == null)
				return null;

			// A pick that is not on a room becomes a connection with only a point, so it is never
			// valid. For a valid connection, the point is moved to the desired elevation right
			// away.
			Function<IsectInfo, ConnectionInfo> toConnInfo = isect -> {
				if(!(isect.obj instanceof ISchematicRoom))
					return new ConnectionInfo(isect.isectPoint);
				// The snap filter in getSnapInfo only accepts intersections that have a face
				// normal.
				assert isect.getFaceNormal != null;    //	by filter

				//	use the wall's normal if a wall was hit, otherwise the face normal
				ISchematicRoom.IWallComponent wall = RoomUtil.getWall(isect.elements).orElse(null);
				ConnectionInfo conn = new ConnectionInfo((ISchematicRoom)isect.obj, wall,
						(wall != null) ? wall.getNormal() : isect.getFaceNormal.get(), isect.isectPoint);
				if(conn.isValid())
					conn.adjustToElevtion(tool);
				return conn;
			};
			ConnectionInfo conn1 = toConnInfo.apply(startIsect);
			ConnectionInfo conn2 = toConnInfo.apply(endIsect);

			if(conn1.isValid() && conn2.isValid())
				return new Pair<>(conn1, conn2);

			//	the exact points picked don't both lie on walls; drop a slice through
			//	both picks along the view direction and look for walls in it
			View view = tool.getView();
			// Screen depths 0 and 1 map each pick to its near and far world points, so the quad
			// spans both view rays.
			Point3d screen = view.worldToScreen(startIsect.isectPoint);
			Point3d p0Near = view.screenToWorld(new Point3d(screen.x, screen.y, 0));
			Point3d p0Far = view.screenToWorld(new Point3d(screen.x, screen.y, 1));
			screen = view.worldToScreen(endIsect.isectPoint);
			Point3d p1Near = view.screenToWorld(new Point3d(screen.x, screen.y, 0));
			Point3d p1Far = view.screenToWorld(new Point3d(screen.x, screen.y, 1));
			final Quad slice = new Quad(p0Near, p1Near, p1Far, p0Far);
			// A degenerate quad has no plane, for example when both picks fall on the same screen
			// position; the method then gives up.
			if(slice.getPlaneIfValid(true) == null)
				return null;
			AABox sliceBounds = new AABox(p0Near, p1Near, p1Far, p0Far);

			// Only a connection that hit a room but no wall element is searched again. Its wall
			// point comes from the slice at the desired elevation.
			Consumer<ConnectionInfo> finalizeConnection = conn -> {
				if(conn.isValid() || conn.room == null)
					return;

				Pair<ISchematicRoom.IWallComponent, Point3d> result =
						getWallInRoomSlice(conn.room, sliceBounds, slice,
							conn.getDesiredElevation(tool));
				if(result != null) {
					conn.wall = result.v1;
					conn.wallPt = result.v2;
					conn.normal = result.v1.getNormal();
				}
			};
			finalizeConnection.accept(conn1);
			finalizeConnection.accept(conn2);

			if(!conn1.isValid() && !conn2.isValid())
				return null;
			else if(!conn1.isValid())
				conn1 = conn2;
			else if(!conn2.isValid())
				conn2 = conn1;

			return new Pair<>(conn1, conn2);
		}

		/**
		 * One display style is added for each geometry, in the same order. With no start pick, an
		 * empty group clears the preview.
		 */
		private void updateActor(Tool tool) {
			List<IGeom> geoms = new ArrayList<>();
			PropsBuilder props = new PropsBuilder();

			if(startIsect != null) {
				geoms.add(new Point(startIsect.isectPoint));
				props.add(new IPrimProps.Vertex(Color.BLUE, POINT_SIZE));
			}

			if(endIsect != null && startIsect != null) {
				geoms.add(new LineSeg(startIsect.isectPoint, endIsect.isectPoint));
				props.add(new IPrimProps.Edge(Color.WHITE, LINE_WIDTH, IPrimProps.DEF_STIPPLE, 0));
				geoms.add(new Point(endIsect.isectPoint));
				props.add(new IPrimProps.Vertex(Color.BLUE, POINT_SIZE));
			}

			tool.updateDisplay(GeomNodeUtil.newNode(new GeomGroup(geoms)), props.finalizeProps());
			tool.repaintSurface();
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getSnapInfo(Tool tool) {
			// Only faces of schematic rooms that carry a face normal can be snapped to.
			return new Pair<>(SnapMode.FILTERED_TWO_PASS,
					new DefaultFilter(ISchematicRoom.class, GeomType.FACE) {
						@Override
						public boolean acceptIntersection(IsectInfo info) {
							return info.getFaceNormal != null;
						}
					});
		}

		@Override
		public ISnapConstraint getSnapConstraint(Tool tool) {
			// Snapping is limited to rooms whose type has walls.
			return new RoomSnapConstraint(EvdatorApp.getAppData(), tool.getDefaultConstraint(),
					(room, comp) -> room.getType().hasWalls);
		}

		@Override
		public Cursor getCursor(Tool tool) { return null; }

		/**
		 * Picks and tool state are cleared before the base cancel.
		 */
		@Override
		public boolean cancel(Tool tool) {
			reset(tool);
			return super.cancel(tool);
		}

		private void setP0(Tool tool, IsectInfo p) {
			startIsect = p;
			updateActor(tool);
		}

		private void setP1(Tool tool, IsectInfo p) {
			endIsect = p;
			updateActor(tool);
		}

		private void reset(Tool tool) {
			startIsect = endIsect = null;
			wasDragged = false;
			tool.reset();
		}

		/**
		 * reset runs even when create rejects the picks, so a failed attempt starts over from the
		 * first point.
		 */
		private void createAndFinish(Tool tool) {
			create(tool);
			reset(tool);
			tool.finish();
		}

		/**
		 * Only the left button counts. The first press sets the start; a later press sets the end
		 * and completes the path.
		 */
		@Override
		public void mousePressed(Tool tool, MouseEvent e) {
			if(e.getButton() != MouseEvent.BUTTON1)
				return;
			IsectInfo snap = tool.getP1().getFinalSnap();
			if(snap == null)
				return;

			if(startIsect == null)
				setP0(tool, snap);
			else {
				setP1(tool, snap);
				createAndFinish(tool);
			}
		}

		/**
		 * A release after only the first press keeps waiting for the second point. Once an end
		 * exists (from a drag), the path is created if either pick is on a room; otherwise, and
		 * whenever there is no start pick, everything resets.
		 */
		@Override
		public void mouseReleased(Tool tool, MouseEvent e) {
			if(e.getButton() == MouseEvent.BUTTON3) {
				tool.cancel();
				reset(tool);
				return;
			}

			if(startIsect != null && endIsect == null)
				return;

			//	at least one point must be on a room, otherwise start over
			if(startIsect != null && (startIsect.obj instanceof ISchematicRoom
					|| endIsect.obj instanceof ISchematicRoom))
				createAndFinish(tool);
			else
				reset(tool);
		}

		/**
		 * During a drag, each event moves the end pick and the END_LOCATION property to the
		 * current snap.
		 */
		@Override
		public void mouseDragged(Tool tool, MouseEvent e) {
			IsectInfo snap = tool.getP1().getFinalSnap();
			wasDragged = true;	//	suppresses the hover preview in mouseMoved

			if(snap == null)
				return;

			setP1(tool, snap);
			tool.props().set(FlowPath.END_LOCATION, snap.isectPoint);
		}

		/**
		 * The cursor location falls back to the reference snap. Before the first pick only
		 * START_LOCATION is updated; after it, a line from the start to the cursor is shown, and
		 * endIsect is left unset.
		 */
		@Override
		public void mouseMoved(Tool tool, MouseEvent e) {
			if(wasDragged) return;

			Point3d moveLoc = tool.getP1().getFinalSnapLocation();
			if(moveLoc == null)
				moveLoc = tool.getP1().referenceSnap;
			if(startIsect == null) {
				tool.props().set(FlowPath.START_LOCATION, moveLoc);
				return;
			}

			final Point3d p0Loc = startIsect.isectPoint;

			//	show a line from the start point to the cursor
			List<IGeom> geoms = new ArrayList<>();
			PropsBuilder props = new PropsBuilder();
			geoms.add(new Point(p0Loc));
			props.add(new IPrimProps.Vertex(Color.BLUE, POINT_SIZE));
			geoms.add(new LineSeg(p0Loc, moveLoc));
			props.add(new IPrimProps.Edge(Color.WHITE, LINE_WIDTH, IPrimProps.DEF_STIPPLE, 0));
			tool.updateDisplay(GeomNodeUtil.newNode(new GeomGroup(geoms)), props.finalizeProps());
			tool.props().set(FlowPath.END_LOCATION, moveLoc);
		}

		/**
		 * Mutable result of resolving one pick. It counts as valid only when both a room and a
		 * wall are set, and findConnectionInfo may fill in the wall later.
		 */
		private static class ConnectionInfo {
			public ISchematicRoom room;
			public ISchematicRoom.IWallComponent wall;
			public Vector3d normal;
			public Point3d wallPt;

			public ConnectionInfo(Point3d pt) { this(null, null, null, pt); }
			public ConnectionInfo(ISchematicRoom room, ISchematicRoom.IWallComponent wall,
					Vector3d normal, Point3d wallPt)
			{
				this.room = room;
				this.wall = wall;
				this.normal = normal;
				this.wallPt = wallPt;
			}

			public boolean isValid() {
				return room != null && wall != null;
			}

			/**
			 * By default the elevation is half the level height, for example 1.5 on a level of
			 * height 3, or 0 without a level. With OVERWRITE_ELEVATION set, the relative elevation
			 * is clamped against the level instead.
			 */
			public double getDesiredElevation(Tool tool) {
				//	supply a sensible default depending on the level height
				Floor level = room.getLevel();
				if(!tool.props().get(FlowPathBuilder.OVERWRITE_ELEVATION))
					return (level != null) ? level.getHeight().get(Geometry.LENGTH_UNIT) * 0.5
							: 0;
				else {
					double elev = tool.props().get(FlowPathBuilder.RELATIVE_ELEVATION)
							.get(Geometry.LENGTH_UNIT);
					return FlowPathUtil.clampRelativeElevation(elev, level);
				}
			}

			/**
			 * Requires a valid connection. The wall point is projected through the room's
			 * getZProjectedLoc and raised by the desired elevation; if the projection is null, the
			 * point is left unchanged.
			 */
			public void adjustToElevtion(Tool tool) {
				assert(isValid());
				double elevation = getDesiredElevation(tool);
				Point3d projected = room.getZProjectedLoc(wallPt);
				if(projected != null)
					wallPt = new Point3d(projected.x, projected.y, projected.z + elevation);
			}
		}
	}
}
