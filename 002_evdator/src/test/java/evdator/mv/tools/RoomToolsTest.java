package evdator.mv.tools;

import static evdator.TestTools.areas;
import static evdator.TestTools.click;
import static evdator.TestTools.poly;
import static evdator.TestTools.rect;
import static evdator.TestTools.rooms;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import evdator.TestApp;
import evdator.TestTools;
import evdator.actions.Undo;
import evdator.builders.PolyBuilder;
import evdator.builders.WallSubBuilder;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;

/** The room tools: drawing rooms over rooms, splitting them with a thin wall, cutting a thick wall out. */
class RoomToolsTest
{
	@Test
	void newRoomTakesItsAreaFromTheRoomsItOverlaps() throws Exception
	{
		EvdatorData md = TestTools.newModel();
		poly(0, 0, 4, 0, 4, 3, 0, 3);
		assertEquals(List.of(12.0), areas(md));
		rect(2, 0, 6, 3);
		assertEquals(List.of(6.0, 12.0), areas(md));
		SwingUtilities.invokeAndWait(() -> Undo.UI_HOOK_UNDO.run(null));
		assertEquals(List.of(12.0), areas(md));
	}

	@Test
	void polygonNeedsThreePointsAndUndoesItsLastPoint() throws Exception
	{
		EvdatorData md = TestTools.newModel();
		PolyBuilder poly = TestTools.builder(NewPolyTool.class, PolyBuilder.class);
		SwingUtilities.invokeAndWait(() -> {
			poly.addPoint(new Point2d(0, 0));
			poly.addPoint(new Point2d(2, 0));
			poly.closePoly(null); // two points: no room, the points stay
			poly.addPoint(new Point2d(2, 5));
			poly.undo();
			poly.addPoint(new Point2d(2, 2));
			poly.closePoly(null);
		});
		assertEquals(List.of(2.0), areas(md));
	}

	@Test
	void thinWallSplitsARoomAlongTheClickedLine() throws Exception
	{
		EvdatorData md = TestTools.newModel();
		rect(0, 0, 4, 3);
		ThinWallTool tool = TestTools.useTool(ThinWallTool.class);
		SchematicRoom room = rooms(md).get(0);
		SwingUtilities.invokeAndWait(() -> {
			click(tool, room, new Point3d(1, 0, 0));
			click(tool, room, new Point3d(1, 3, 0));
		});
		assertEquals(List.of(3.0, 9.0), areas(md));
		assertNotSame(tool, TestApp.get().getModelView().getTools().getCurrentTool());
	}

	@Test
	void thickWallCutsItsBlockOutOfTheRooms() throws Exception
	{
		EvdatorData md = TestTools.newModel();
		rect(0, 0, 4, 3);
		WallSubBuilder wall = TestTools.builder(NewWallSubTool.class, WallSubBuilder.class);
		SwingUtilities.invokeAndWait(() -> {
			wall.setP1(new Point2d(2, 0), true);
			wall.setP2(new Point2d(2, 3), true);
			wall.complete(null); // 0.1524 wide, right of the line
			wall.setAlignment(WallSubBuilder.WALL_ALIGN_CENTER);
			wall.setWidth(0.2);
			wall.setP1(new Point2d(1, -1), true);
			wall.setP2(new Point2d(1, 4), true);
			wall.complete(null);
		});
		assertEquals(List.of(2.7, 2.7, 5.5428), areas(md));
	}
}
