/*
 * Lets a source report colours for a room's components by passing component–colour pairs to a
 * consumer.
 */
package evdator.data.schematics.geom;

import java.awt.Color;
import java.util.function.BiConsumer;

public interface ISchematicRoomColorSrc {
	void getRoomColors(ISchematicRoom room, BiConsumer<ISchematicRoom.IComponent, Color> colors);
}
