package melvotra.scene3d.picking;

/** The source of what can be picked. */
public interface IPickRoot
{
	IPickSession beginPicking();
}
