/*
 * Shows one combo box listing every ISchematicRoom.Type. It reads the selected type from the
 * room's TYPE property and writes it back on commit.
 */
package evdator.mv.gui;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;

import evdator.Intl;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.gui.APropEditPanel;
import evdator.gui.guiUtil;
import evdator.util.MerlinProps;

/**Given a {@link ISchematicRoom}, lets the user choose the type of room that it is
 */
public class RoomTypePanel<T extends MerlinProps> extends APropEditPanel<T> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each entry's label is HTML built from the type's name and desc.
	 */
	private final guiComboBox<ISchematicRoom.Type> d_type = initComboBox(melvotra.gui.guiUtil.newCombo(t -> 
		guiUtil.encodeToHtmlLabel(t.name,t.desc) , ISchematicRoom.Type.values()));

	public RoomTypePanel() {
		super(ISchematicRoom.TYPE);
		
		GridBagHelper gb = new GridBagHelper(this);
		gb.rowSpace = 1;
		
		gb.addRow(Intl.intl("Room Type:"), d_type);
	}

	@Override
	protected void updateFromProps(T props) {
		d_type.setSelectedItem(props.get(ISchematicRoom.TYPE));
	}

	@Override
	protected void updateToProps(T props) {
		props.setIfNotDefault(ISchematicRoom.TYPE, (ISchematicRoom.Type) d_type.getSelectedItem());
	}
}
