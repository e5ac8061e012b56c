/*
 * A modal dialog that collects an output file, an image size and a render program, and on OK
 * writes a screenshot of the given model view, then records those choices in the application
 * preferences. The constructor creates every widget and file filter, calls setInitialProperties to
 * load the last-used values and wire the listeners, and finally calls buildPanel to lay out the
 * panels. doModal runs the dialog and, if OK is pressed, calls takeShot or runPOV under a wait
 * cursor, depending on which radio button is selected. takeShot writes the file path, size and
 * program choice back to the preferences, and setInitialProperties reads them the next time the
 * dialog opens.
 */
package evdator.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiDialog;
import melvotra.gui.guiIntField;
import melvotra.gui.guiJFXFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.IntVR;
import melvotra.util.TeciProps;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.mv.ModelView;

/** A dialog for specifying details for a snapshot. */
public class SnapshotDialog extends guiDialog
{
    private static final long serialVersionUID = 8572283065869303522L; 

    // the modelview
    private final ModelView d_mv;

    // the radio buttons
    private final JRadioButton d_snapshotButton;
    /**
     * Selecting this button (rather than d_snapshotButton) makes doModal call runPOV instead of
     * takeShot.
     */
    private final JRadioButton d_povrayButton;

    // various simple data
    private final JCheckBox d_antiAlias, d_shadows, d_povFile;
    private final TitleSeparator d_exportTypeTitle;

    // various file chooser elements
    private final List<FileChooser.ExtensionFilter> d_fileFilterList;
    
    // various UI elements
    private final guiPanel d_dlgPanel;
    /**
     * Read-only path field, changed only through the Browse button; its text is the exact path
     * takeShot writes to, and its tooltip mirrors it.
     */
    private final guiTextField d_filenameField;
    private final JButton d_filenameButton;
    /**
     * The width and height fields get their allowed ranges from the render program choice;
     * takeShot casts their values to Integer.
     */
    private final guiIntField d_widthField;
    private final guiIntField d_heightField;
    private final JButton d_useWindowSizeButton;

    // file filters
    private FileChooser.ExtensionFilter d_filterJpeg;
    /**
     * JPEG and TIFF are not final because setInitialProperties replaces them with filters that
     * accept more extensions when the last program used was EltaBex.
     */
    private final FileChooser.ExtensionFilter d_filterPng;
    private final FileChooser.ExtensionFilter d_filterBmp;
    private FileChooser.ExtensionFilter d_filterTiff;
    private final FileChooser.ExtensionFilter d_filterTarga;
    private final FileChooser.ExtensionFilter d_filterGif;
    private final FileChooser.ExtensionFilter d_filterPpm;

    //----------

    /** ctor */
    public SnapshotDialog(JFrame owner, ModelView mv)
    {
        // The base dialog supplies the OK and Cancel buttons; doModal compares its result against
        // guiDialog.OK.
        super(owner, Intl.intl("Snapshot Properties"), guiDialog.OK | guiDialog.CANCEL);

        // we need the modelview to get the maximum snapshot size
        d_mv = mv;

        // build the dialog
        d_dlgPanel = super.getDialogPane();
        // GridBagLayout is needed because buildPanel places the sub-panels into this pane by grid
        // row through GridBagUtil.
        d_dlgPanel.setLayout(new GridBagLayout());
        {
            d_filenameField = new guiTextField("");
            d_filenameButton = new JButton(Intl.intl("Browse")+"...");
            d_snapshotButton = new JRadioButton(Intl.intl("EltaBex"));
            d_povrayButton = new JRadioButton(Intl.intl("POV-Ray"));
            d_antiAlias = new JCheckBox(Intl.intl("Anti-alias"));
            d_shadows = new JCheckBox(Intl.intl("Shadows"));
            d_povFile = new JCheckBox(Intl.intl("Export POV File"));
            d_exportTypeTitle = new TitleSeparator(Intl.intl("Render Program"));
            d_fileFilterList = new ArrayList<>();
            d_widthField = new guiIntField();
            d_heightField = new guiIntField();
            d_useWindowSizeButton = new JButton(Intl.intl("Use window size"));

            // create all the file filters
            d_filterJpeg = new FileChooser.ExtensionFilter("JPEG", new String[] {"*.jpg"});
            d_filterPng = new FileChooser.ExtensionFilter("PNG", new String[] {"*.png"});
            d_filterBmp = new FileChooser.ExtensionFilter("BMP", new String[] {"*.bmp"});
            d_filterTiff = new FileChooser.ExtensionFilter("TIFF", new String[] {"*.tif"});
            d_filterTarga = new FileChooser.ExtensionFilter("TARGA", new String[] {"*.tga", "*.targa"});
            d_filterGif = new FileChooser.ExtensionFilter("GIF", new String[] {"*.gif"});
            d_filterPpm = new FileChooser.ExtensionFilter("PPM", new String[] {"*.ppm"});
        }

        // Must run after all the fields above exist, because it reads and configures them, adds
        // listeners, and needs d_mv for the maximum screenshot size.
        setInitialProperties();

        // Browse opens a save chooser seeded with the current field text and limited to
        // d_fileFilterList, so the offered extensions depend on the program chosen when the dialog
        // was built.
        d_filenameButton.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // get the starting filename
                        File currentFile = new File(d_filenameField.getText());
                        
                        // create the chooser
                        guiJFXFileChooser chooser = new guiJFXFileChooser(
                        		currentFile.getName(),
                        		currentFile.getAbsolutePath(),
                        		null,
                        		true,
                        		true,
                        		false,
                        		d_fileFilterList);

                        // get the file
                        File f = chooser.showSaveDialog();
                        // A null file means the chooser was cancelled, so the field keeps its
                        // previous path.
                        if (f==null)
                            return;
                        String file = f.getAbsolutePath();
                        
                        // update the filename field
                        d_filenameField.setText(file);
                        // The field is only 200 pixels wide, so the tooltip is the way to see a
                        // long full path.
                        d_filenameField.setToolTipText(file);
                    }
                });
        
        // Layout comes last, once every component has been created and configured.
        buildPanel();
    }

    // ----------

    @Override
    /** Execute the dialog. */
    public int doModal()
    {
        // run the dialog
        int result = super.doModal();

        // if pressed ok...
        if (result == guiDialog.OK)
        {
            // run the appropriate behavior
            EvdatorApp.getApp().beginWaitCursor();
            // The radio buttons are in one ButtonGroup, so exactly one branch applies; the boolean
            // result of takeShot is not used here.
            if (d_snapshotButton.isSelected())
                takeShot();
            else
                runPOV();
            EvdatorApp.getApp().endWaitCursor();
        }
        
        // return the result
        return result;
    }

    // ---------- //

    // build the panel
    private void buildPanel()
    {
        // make all the labels
        guiLabel filenameL = new guiLabel(Intl.intl("File")+":");
        guiLabel sizeL = new guiLabel(Intl.intl("Size")+":");
        guiLabel eltaBexL = new guiLabel(Intl.intl("(fast, medium quality)"));
        guiLabel povrayL = new guiLabel(Intl.intl("(slow, high quality)"));
        guiLabel x = new guiLabel("x");

        // combine into the filename panel
        guiPanel filenamePanel = new guiPanel(new GridBagLayout());
        // Each sub-panel restarts row at 0 and lays out its own grid independently.
        int row=0;
        GridBagUtil.add(filenamePanel, filenameL, 0, row, 1,1, 0,0,0,6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(filenamePanel, d_filenameField, 1,row, 1,1, 0,0,0,6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(filenamePanel, d_filenameButton, 2,row, 1,1, 0,0,0,0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        
        // combine into the size panel
        guiPanel sizePanel = new guiPanel(new GridBagLayout());
        row=0;
        // Row is incremented before use, so the size controls sit at row 1; the panel has no row 0
        // content.
        row++; GridBagUtil.add(sizePanel, sizeL, 0, row, 1,1, 0,0,0,6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(sizePanel, d_widthField, 1,row, 1,1, 0,0,0,6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(sizePanel, x, 2,row, 1,1, 0,0,0,6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(sizePanel, d_heightField, 3,row, 1,1, 0,0,0,6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(sizePanel, d_useWindowSizeButton, 4,row, 1,1, 0,0,0,0, 0, 0.0, 0.0, GridBagConstraints.WEST);

        // combine into the program options panel
        guiPanel progPanel = new guiPanel(new GridBagLayout());
        row=0;
        // The title spans two columns with horizontal fill and weight 1.0, so it stretches across
        // both the button column and the description column.
        GridBagUtil.add(progPanel, d_exportTypeTitle, 0,row, 2,1, 0,0,6,0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        // Each radio button gets its own row, with its speed/quality description beside it in
        // column 1.
        GridBagUtil.add(progPanel, d_snapshotButton, 0,++row, 1,1, 0,12,2,0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(progPanel, eltaBexL, 1,row, 1,1, 0,6,2,0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(progPanel, d_povrayButton, 0,++row, 1,1, 0,12,2,0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(progPanel, povrayL, 1,row, 1,1, 0,6,2,0, 0, 0.0, 0.0, GridBagConstraints.WEST);

        // combine into the povray-only panel
        guiPanel povPanel = new guiPanel(new GridBagLayout());
        row=0;
        // The three POV-Ray options share a single row.
        GridBagUtil.add(povPanel, d_antiAlias, 0,row, 1,1, 0,24,6,6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(povPanel, d_shadows, 1,row, 1,1, 0,0,6,6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(povPanel, d_povFile, 2,row, 1,1, 0,0,6,0, 0, 0.0, 0.0, GridBagConstraints.WEST);

        // and now group together the main panel
        row=0;
        // Row starts at 1 here via ++row, which puts the filename panel above the size panel.
        GridBagUtil.add(d_dlgPanel, filenamePanel, 0, ++row, 1,1, 0,0,6,0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(d_dlgPanel, sizePanel, 0, ++row, 1,1, 0,0,6,0, 0, 0.0, 0.0, GridBagConstraints.WEST);
    }

    // set the initial values of various properties
    private void setInitialProperties()
    {
        // reduce repeated typing
        EvdatorApp app = EvdatorApp.getApp();

        // set the filename field noneditable with a small width
        Dimension d = d_filenameField.getPreferredSize();
        int height = d.height;
        // The default height is kept but the width is fixed, so a long path does not widen the
        // dialog.
        d_filenameField.setPreferredSize(new Dimension(200, height));
        d_filenameField.setEditable(false);
        
        // set the initial filename, if it exists
        String f = MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF);
        // Priority order for the starting path: the last screenshot path if it is non-empty, then
        // the open-directory preference plus "\snapshot.png", then the install directory plus the
        // same name.
        String absFile = app.getPrefs().getString(MerlinPrefs.LastScreenShotAbsoluteProp);
        if (!absFile.equals(""))
            d_filenameField.setText(absFile);
        else if (f!=null)
            d_filenameField.setText(f+"\\snapshot.png");
        else
        {
            f = Application.getApp().getInstallDir();
            d_filenameField.setText(f+"\\snapshot.png");
        }
        d_filenameField.setToolTipText(d_filenameField.getText());
        
        // get some max dimensions for eltabex
        if (app.getPrefs().getBoolean(MerlinPrefs.LastScreenShotPyroButton))
        {
            // When EltaBex was last used, the size is capped by the screenshot generator's
            // maximum; otherwise each side may range from 1 to 5000000.
            Dimension maxSize = d_mv.getScreenshotGenerator().getMaximumSize();
            d_widthField.setValueRange(IntVR.between(1, maxSize.width, true, true));
            d_heightField.setValueRange(IntVR.between(1, maxSize.height, true, true));
        }
        else
        {
            d_widthField.setValueRange(IntVR.between(1, 5000000, true, true));
            d_heightField.setValueRange(IntVR.between(1, 5000000, true, true));
        }
        
        // set the initial dimensions from the current main view panel size, then from the last used size
        d_widthField.setColumns(5);
        d_heightField.setColumns(5);
        // The view size is filled first and then overwritten by the stored last-used width and
        // height, so the stored values take precedence.
        fillSizeFromView();
        int ssWidth = app.getPrefs().getInt(MerlinPrefs.LastScreenShotWidth);
        int ssHeight = app.getPrefs().getInt(MerlinPrefs.LastScreenShotHeight);
        d_widthField.setValue(ssWidth);
        d_heightField.setValue(ssHeight);

        // make the fill window size button work
        d_useWindowSizeButton.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // Resets both fields to the render component's current pixel size.
                        fillSizeFromView();
                    }
                });
        
        // get the radio button settings
        boolean pyroButton = app.getPrefs().getBoolean(MerlinPrefs.LastScreenShotPyroButton);
        // The radio state comes from the same preference that chose the size range above; the
        // POV-only checkboxes are enabled only when POV-Ray is selected.
        d_snapshotButton.setSelected(pyroButton);
        d_povrayButton.setSelected(!pyroButton);
        d_antiAlias.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotAntiAlias));
        d_antiAlias.setEnabled(!pyroButton);
        d_shadows.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotShadows));
        d_shadows.setEnabled(!pyroButton);
        d_povFile.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotPOVFile));
        d_povFile.setEnabled(!pyroButton);

        // add the filters
        if (pyroButton)
        {
            // For EltaBex, JPEG also accepts jif/jpeg/jpe and TIFF also accepts tiff, and BMP,
            // JPEG and TIFF are listed ahead of PNG and TARGA.
            d_filterJpeg = new FileChooser.ExtensionFilter("JPEG", new String[] {"*.jpg", "*.jif", "*.jpeg", "*.jpe"});
            d_filterTiff = new FileChooser.ExtensionFilter("TIFF", new String[] {"*.tif", "*.tiff"});
            d_fileFilterList.add(d_filterBmp);
            d_fileFilterList.add(d_filterJpeg);
            d_fileFilterList.add(d_filterTiff);
        }
        else
        {
            d_fileFilterList.remove(d_filterPpm);
        }
        // PNG and TARGA are offered in both modes, so in POV-Ray mode they are the only two
        // filters.
        d_fileFilterList.add(d_filterPng);
        d_fileFilterList.add(d_filterTarga);

        // create the buttons
        ButtonGroup group = new ButtonGroup();
        // Grouping makes the two radio buttons mutually exclusive.
        group.add(d_snapshotButton);
        group.add(d_povrayButton);
        d_snapshotButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Switching to EltaBex disables the POV-only options and narrows the size range to
                // the generator's maximum.
                d_antiAlias.setEnabled(false);
                d_shadows.setEnabled(false);
                d_povFile.setEnabled(false);
                Dimension maxSize = d_mv.getScreenshotGenerator().getMaximumSize();
                d_widthField.setValueRange(IntVR.between(1, maxSize.width, true, true));
                d_heightField.setValueRange(IntVR.between(1, maxSize.height, true, true));
                // A ".ppm" path is renamed to ".png", e.g. "shot.ppm" becomes "shot.png"; replace
                // affects every ".ppm" in the path, not just the ending.
                if (d_filenameField.getText().endsWith(".ppm"))
                    d_filenameField.setText(d_filenameField.getText().replace(".ppm", ".png")); // auto conversion for the user
            }
        });
    }

    // fill the size info based on the current main view dimensions
    private void fillSizeFromView()
    {
        // Uses the main view render component's current width and height in pixels.
        d_widthField.setValue(d_mv.getRenderComp().getWidth());
        d_heightField.setValue(d_mv.getRenderComp().getHeight());
    }

    // run the dialog in povray mode
    private void runPOV()
    {
    }

    // take a snapshot
    private boolean takeShot()
    {
        // get the filename
        String file = d_filenameField.getText();
        // A path without any dot shows an error and returns false without writing; for example
        // "C:\out\shot" gives -1. A dot anywhere in the path, even in a directory name, passes
        // this check.
        int dotIndex = file.lastIndexOf(".");
        if (dotIndex < 0)
        {
            JOptionPane.showMessageDialog(d_dlgPanel, "Enter a file name.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // make the snapshot happen
        d_mv.getScreenshotGenerator().setSize((Integer) d_widthField.getValue(), (Integer) d_heightField.getValue());
        // The size is applied to the generator before writing, so the file uses the dialog's
        // dimensions rather than the view's.
        d_mv.getScreenshotGenerator().writeFile(file);

        // update the application preferences with the current settings
        EvdatorApp app = EvdatorApp.getApp();
        TeciProps prefs = app.getPrefs();

        // These stored values are what setInitialProperties reads to prefill the path and size
        // next time.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, new File(file).getAbsolutePath());
        prefs.set(MerlinPrefs.LastScreenShotAbsoluteProp, file);
        prefs.set(MerlinPrefs.LastScreenShotWidth, (Integer) d_widthField.getValue());
        prefs.set(MerlinPrefs.LastScreenShotHeight, (Integer) d_heightField.getValue());
        // Marks EltaBex as the last program, so the next dialog opens with it selected and uses
        // the generator-limited size range.
        prefs.set(MerlinPrefs.LastScreenShotPyroButton, true);
        
        // Repaints the main view after the screenshot has been written.
        d_mv.getRenderComp().repaint();
        
        return true;
    }
}
