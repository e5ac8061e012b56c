package evdator.builders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPlanarFace;
import melvotra.geometry.objs.LineSeg;
import melvotra.util.IResponder;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.SubtractAction;
import evdator.actions.Undo;
import evdator.data.INameGenerator;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;

/**
 * Builds a room from a planar face, either adding it as a new room or
 * subtracting its area from existing rooms.
 */
public class RoomGeomBuilder implements PlanarGeomBuilder.IGeomBuilder
{
    public enum BooleanOp
    {
        ADD, SUBTRACT
    }

    private final IResponder<String> d_responder;
    private final BooleanOp d_bo;

    public RoomGeomBuilder(BooleanOp op, IResponder<String> responder)
    {
        d_bo = op;
        d_responder = responder;
    }

    /**
     * Turns a planar face into a room and either adds it or cuts its area out of existing rooms,
     * as one undoable action.
     */
    @Override
    public void build(EvdatorData md, PlanarGeomBuilder builder, IGeom shape)
    {
        IResponder<String> responder = d_responder;
        BooleanOp op = d_bo;
        INameGenerator nameGenerator = md.roomNameGen;

        // Anything that is not a planar face is ignored: nothing is built and no room name is used
        // up.
        if (!(shape instanceof IPlanarFace)) return;
        IPlanarFace face = (IPlanarFace)shape;

        // extract boundary segments
        List<ICurve> boundary = new ArrayList<>();
        face.getBoundary(boundary);
        List<LineSeg> bsegs = GeomUtil.getLineSegs(0.0, boundary);
        // The face boundary is reduced to 2D line segments and then lifted to 3D, because the room
        // model is built from 3D parametric edges.
        Collection<IParametric3D> boundaryParms = theUtil.map(bsegs, ls -> new LineSeg3D(ls.p1, ls.p2));

        // Add it to the data model - start by creating the model for the new
        // room.
        Model model = new Model();
        evdator.geom.GeomUtil.addFaceToModel(model, 0, face.getPlane(true), boundaryParms);

        // Mark all edges as boundary edges
        int[] boundaryid = new int[] { 1 };
        // Every edge gets the same array instance, so changing that array later changes the group
        // of all edges.
        for (Edge edge : model.getEdges())
        {
            edge.groups = boundaryid;
        }

        // Create the room and set all of the standard properties.
        final String name = nameGenerator.getCurrentName();
        // The name is used up even in SUBTRACT mode, where the room only describes the area to
        // remove.
        nameGenerator.nextName(); // do this now - we can now suggest the next
                                  // in line.

        SchematicRoom geom = new SchematicRoom(name, model);
        geom.setType(builder.get(ISchematicRoom.TYPE));

        // This list of rooms might be ones to cleanup (ones that
        // do not have all of their vertices anchored).
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            String actionName = op == BooleanOp.ADD ? Intl.intl("New Room") : Intl.intl("Subtract Area");
            Undo.begin(actionName);

            List<SchematicRoom> toClean = new ArrayList<>();
            switch (op)
            {
            case ADD:
                addArea(md, geom, toClean::add);
                break;
            case SUBTRACT:
                subArea(md, geom, toClean::add);
                break;
            // An unknown op changes nothing, and cleanup still runs on an empty list.
            default:
            }

            // Cleanup any rooms that have ending-vertices left unanchored.
            SchematicRoom.cleanup(md, toClean);
            Undo.end(md);
        }
    }

    /**
     * Add an area, generating any "clean up" rooms that need to be
     * created/destroyed.
     */
    private void addArea(EvdatorData md, SchematicRoom room, Consumer<? super SchematicRoom> toClean)
    {
        // Subtract the area covered from existing rooms
        // (prior to adding this room so we don't subtract this area
        // from itself)
        toClean.accept(room);
        // The new room is queued for cleanup before the subtraction, so it is cleaned up together
        // with the rooms it cut.
        subArea(md, room, toClean);

        // Add the area
        NewCompUtil.addSchematicComp(md, true, new ISchematicComp[] { room });

    }

    /**
     * Subtract an area, generating any "clean up" rooms that need to be
     * created/destroyed.
     */
    private void subArea(EvdatorData md, SchematicRoom room, Consumer<? super SchematicRoom> toClean)
    {
        final int SUBTRACT_FROM_SPARSE_ROOM = 0;
        SubtractAction.subtract(EvdatorApp.getApp(), md, SUBTRACT_FROM_SPARSE_ROOM, toClean, room);
    }
}
