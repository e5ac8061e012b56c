package melvotra.scene3d.gui.materialdlg;

import melvotra.gui.ImageBtn;

/** Lets the user choose the image of a material dialog's image button. */
public interface IImageBtnListener
{
	/**
	 * @param name what the image is for
	 * @return true if an image was chosen (and set on the button)
	 */
	boolean chooseNewImage(ImageBtn btn, String name);
}
