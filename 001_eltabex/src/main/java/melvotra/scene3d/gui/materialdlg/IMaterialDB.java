package melvotra.scene3d.gui.materialdlg;

/**
 * A library of materials a material dialog edits. The dialog lists the library's materials of its type by the
 * library's flatten method (flatten(Class) or flatten()).
 */
public interface IMaterialDB
{
}
