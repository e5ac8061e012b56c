/*
 * Shared chooser that lets an image button pick a new image file. The dialog starts from the
 * button's current image filename, otherwise from the last chosen path, otherwise from no starting
 * path. Its file filters come from the material database. The result is false on cancel or when
 * the image fails to load.
 */
package evdator.gui;

import java.io.File;
import java.util.Optional;

import melvotra.gui.ImageBtn;
import melvotra.gui.guiJFXFileChooser;
import melvotra.image.IImage;
import melvotra.scene3d.gui.materialdlg.IImageBtnListener;

import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.material.MaterialDB;

public class ImageBtnListener implements IImageBtnListener
{
    public static final ImageBtnListener INSTANCE =
        new ImageBtnListener();

    private String d_lastChoice;
    
    public void setDefaultFile(File dir)
    {
        // Stored as an absolute path and used only when the button has no image.
        d_lastChoice = dir.getAbsolutePath();
    }
    
    public boolean chooseNewImage(ImageBtn btn, String name)
    {
        Optional<String> startingDir = Optional.empty();
        if(btn.getImage() != null)
            startingDir = Optional.of(btn.getImage().getFilename());
        else if(d_lastChoice != null)
            startingDir = Optional.of(d_lastChoice);
        
        guiJFXFileChooser chooser = new guiJFXFileChooser(
            startingDir.orElse(null),
            MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, true, true,
            false, EvdatorApp.getApp().getData().materials.getFileFilters());
        File f = chooser.showOpenDialog();
        if(f == null)
            return false;
        // Remembered before loading, so even a failed load makes the next dialog start there.
        d_lastChoice = f.getAbsolutePath();
        IImage img = MaterialDB.loadImage(f.getAbsolutePath());
        if(img == null)
        {
            return false;
        }
        // Compared by reference. The button is changed and marked modified only when a different
        // image object comes back.
        if(img != btn.getImage())
        {
            btn.setImage(img);
            btn.setModified(true);
        }
        return true;
    }
}
