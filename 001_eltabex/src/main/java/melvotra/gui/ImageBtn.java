/*
 * Button that holds an image and paints it inside its border on top of the normal button painting.
 * setImage stores the image, passes it to guiUtil.initButton and repaints. The modified flag lives
 * in a ModifiedState, which reports only a change to true to the enclosing panel.
 */
package melvotra.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JButton;

import melvotra.image.IImage;

/** Button showing an image (e.g. a texture); clicking it lets the user choose another. */
public class ImageBtn extends JButton implements Modifiable {
	private static final long serialVersionUID = 1L;

	private IImage d_image;
	private final ModifiedState d_modified = new ModifiedState();

	public ImageBtn() {
		setPreferredSize(new Dimension(64, 64));
	}

	public IImage getImage() {
		return d_image;
	}

	public void setImage(IImage image) {
		d_image = image;
		guiUtil.initButton(this, image);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		final Insets in = getInsets();
		// Moves the origin to the inner corner and clips to the area inside the insets, so the
		// image cannot draw over the border.
		final Graphics clip = g.create(in.left, in.top, getWidth() - in.left - in.right,
			getHeight() - in.top - in.bottom);
		guiUtil.paintComponent(this, clip, d_image);
		// Only the copy is disposed; the caller's graphics stay usable.
		clip.dispose();
	}

	@Override
	public boolean isModified() {
		return d_modified.get();
	}

	@Override
	public void setModified(boolean modified) {
		d_modified.set(this, modified);
	}
}
