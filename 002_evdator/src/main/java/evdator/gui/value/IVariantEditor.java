package evdator.gui.value;

import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;

import evdator.data.value.IVariant;

/**
 * load and save accept only panels made by this editor's getEditorPanel, because implementations
 * cast them to their own panel type.
 */
public interface IVariantEditor<ValType> {
	/** Returns a displayable description of the current value of variant. */
	public String describe(IVariant<ValType> variant);
	
	/** Returns a GUI panel that allows editing a variant of this type. */
	public guiPanel getEditorPanel(IUnitSrc timeUnit);
	
	/** Loads a value into a panel created by this type.
	 */
	public void load(guiPanel editorPanel, IVariant<ValType> variant);
	
	/** Saves a value from the editor (created by this type).
	 */
	public IVariant<ValType> save(guiPanel editorPanel);
}
