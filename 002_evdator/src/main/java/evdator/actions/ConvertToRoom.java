/*
 * Turns a room-like schematic geometry into a SchematicRoom, together with the connectors to keep
 * as doors. An existing SchematicRoom is passed through, cloned if asked, with no doors. Any other
 * geometry gets a copied model whose single-face outer edges are marked as group 1. The new room
 * takes the source's name, color, opacity and visibility, and keeps connectors that are exits or
 * that reach something outside mergeRooms.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.util.LinkedIdentityHashSet;

import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicConnector;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;

public class ConvertToRoom
{
	public static class ConvertedRoom
	{
		public final ISchematicRoom source;
		public final SchematicRoom room;
		public final List<ISchematicConnector> doors;
		
		public ConvertedRoom(ISchematicRoom source, SchematicRoom room, List<ISchematicConnector> doors)
		{
			this.source = source;
			this.room = room;
			this.doors = doors;
		}
	}
	
	@SneakyThrows
	public static ConvertedRoom convertToRoom(ISchematicRoom geom, boolean cloneIfRoom, Set<? extends ISchematicRoom> mergeRooms)
	{
		if (geom instanceof SchematicRoom)
		{
			// Cloning lets the caller change the result without touching the source room.
			SchematicRoom room = cloneIfRoom ? (SchematicRoom)geom.clone() : (SchematicRoom)geom;
			return new ConvertedRoom(geom, room, Collections.emptyList());
		}
		
		Model model = getModel(geom);
		// Returns null when the source has no model or no faces; callers must handle that.
		if (model == null || model.getFaces().isEmpty())
			return null;

		SchematicRoom room = new SchematicRoom(geom.getName(), model);
		room.setColor(geom.getColor());
		room.setOpacity(geom.getOpacity());
		room.setVisible(geom.isVisible());
		
		List<ISchematicConnector> exits = new ArrayList<>();
		
		Set<ISchematicConnector> conns = new LinkedIdentityHashSet<>(2);
		geom.getConnectors(conns);
		for (ISchematicConnector conn : conns)
		{
			if (includeDoor(conn, mergeRooms))
				exits.add(conn);
		}
		
		return new ConvertedRoom(geom, room, exits);
	}
	
	private static Model getModel(ISchematicRoom geom)
	{
		// Work on a copy; edges that bound a single face are marked as
		// boundary edges.
		Model model = geom.getModel().clone();
		
		// One shared array is assigned to every marked edge, replacing whatever groups that edge
		// had.
		int[] bndIDs = { 1 };
		for (Face face : model.getFaces())
		{
			for (FaceLoop loop : face.edgeLoops)
			{
				for (EdgeUse eu : loop.edges)
				{
					if (!eu.edge.partOfGroup(1))
					{
						// Skip edges shared with another face and the face's internal edges.
						if (eu.edge.faces.size() == 1 && !face.getInternalEdges().contains(eu.edge))
							eu.edge.groups = bndIDs;
					}
				}
			}
		}
		
		return model;
	}
	
	private static boolean includeDoor(ISchematicConnector conn, Set<? extends ISchematicRoom> mergeRooms)
	{
		// Exits are always kept.
		if (conn.isExit())
			return true;

		for (ISchematicComp doorComp : conn.getConnectedComps())
		{
			// A connector is dropped only when every connected component is being merged, and also
			// when it has no connected components at all.
			if (!mergeRooms.contains(doorComp))
				return true;
		}

		return false;
	}
}
