/*
 * Swing panel for editing a model check. It shows a read-only ID, an editable description, tags,
 * and a type selector that switches between a surface-check sub-panel and a record-check
 * sub-panel. init loads a check and picks the type from the class of its check description.
 * preview and commit both write the fields back through saveCheck. commit wraps that write and the
 * tag update in one composite task that runs through the application's task manager.
 */
package eltabex.gui.auditing;

import java.util.ArrayList;
import java.util.function.Consumer;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.RecordCheckDesc;
import eltabex.domain.auditing.SurfaceCheckDesc;
import eltabex.gui.TagEditor;

import melvotra.gui.IEditor;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.AOneTimeTask;
import melvotra.util.CompositeTask;

public class ModelCheckEditor extends guiPanel implements IEditor<ModelCheck> {

    private static final long serialVersionUID = 1274617741602977042L;
  // View variables

    private final guiTextField  d_checkID;
    private final guiTextField  d_desc;
    private final TagEditor     d_tags;
    private final guiComboBox<String> d_checkType;
    /**
     * Shows exactly one sub-panel. SURFACE_CHECK shows the surface panel; any other string,
     * including RECORD_CHECK, shows the record panel.
     */
    private final Consumer<String> d_updateCheckType;

    private final RecordCheckRenderer d_recordCheckPanel;
    private final SurfaceCheckRenderer d_surfaceCheckPanel;

    public final static String SURFACE_CHECK = Intl.intl("Surface");
    public final static String RECORD_CHECK = Intl.intl("Record");

    public ModelCheckEditor() {
        super();

        // "hidemode 3" makes hidden components take no space, so the hidden sub-panel leaves no
        // gap.
        setLayout(new MigLayout("hidemode 3, fillx, insets 0, gap 6", "[min!][]"));

        // Model Check Name and Description
        guiLabel checkIDLabel = new guiLabel(Intl.intl("Check ID:"));
        checkIDLabel.setToolTipText(Intl.intl("ID"));

        d_checkID = new guiTextField();
        // The ID is display-only, and saveCheck never writes the name back.
        d_checkID.setEditable(false);

        guiLabel descriptionLabel = new guiLabel(Intl.intl("Description:"));
        descriptionLabel.setToolTipText(Intl.intl("Description"));
        d_desc = new guiTextField();

        guiLabel tagsLbl = new guiLabel(Intl.intl("Tags:"));
        d_tags = new TagEditor();

        guiLabel checkTypeLabel = new guiLabel(Intl.intl("Check Type:"));
        checkTypeLabel.setToolTipText(Intl.intl("Type of Model Check"));
        d_checkType = new guiComboBox<String>(new String[] { SURFACE_CHECK, RECORD_CHECK });

        // Arrange controls on the panel

        add(checkIDLabel);
        add(d_checkID, "growx, wrap");

        add(descriptionLabel);
        add(d_desc, "growx, wrap");

        add(tagsLbl);
        add(d_tags.getEditor(), "growx, wrap");

        add(checkTypeLabel);
        add(d_checkType, "wrap, width 100");

        d_surfaceCheckPanel = new SurfaceCheckRenderer();
        // Both renderers are built and rendered against this panel before the type lambda is
        // assigned, because the lambda toggles both of them.
        d_surfaceCheckPanel.render(this);

        d_recordCheckPanel = new RecordCheckRenderer();
        d_recordCheckPanel.render(this);

        d_updateCheckType = check -> {
            d_surfaceCheckPanel.setVisible(false);
            d_recordCheckPanel.setVisible(true);
            if (check.equals(SURFACE_CHECK)) {
                d_surfaceCheckPanel.setVisible(true);
                d_recordCheckPanel.setVisible(false);
            }
        };

        // Each type change also clears the record rows. When init sets the selection, that
        // clearing happens before d_recordCheckPanel.init refills the rows.
        d_checkType.addItemListener(e -> {
            d_updateCheckType.accept((String) e.getItem());
            d_recordCheckPanel.clearRows();
        });

        // Applies the initial selection (the first item, SURFACE_CHECK) so only one sub-panel is
        // visible before any selection event.
        d_updateCheckType.accept((String) d_checkType.getSelectedItem());

        // The panel stays disabled until init receives a non-null check.
        setEnabled(false);
        setModified(false);
    }

    @Override
    public void init(ModelCheck mc) {
        // A null check disables the panel but leaves the previous values in the fields.
        setEnabled(mc != null);

        if (mc != null) {

            if (mc.getCheckDesc() instanceof SurfaceCheckDesc) {
                // The type must be selected before the renderers' init, since the selection
                // listener clears record rows.
                d_checkType.setSelectedItem(SURFACE_CHECK);
            } else {
                // RecordCheckDesc
                d_checkType.setSelectedItem(RECORD_CHECK);
            }

            d_surfaceCheckPanel.init(mc);
            d_recordCheckPanel.init(mc);

            d_checkID.setText(mc.getName());
            d_desc.setText(mc.getDescription());
            d_desc.setEnabled(true);
            d_tags.initTags(mc);

            // Reset last so that filling the fields does not count as a user edit.
            setModified(false);
        }
    }

    @Override
    public ModelCheck preview(ModelCheck check) {

        // If validation fails, this returns null and leaves the check untouched.
        if (!super.validateData(false, false)) {
            return null;
        }

        // Writes directly into the given object, without going through the task manager.
        saveCheck(check);
        return check;
    }

    @Override
    public ModelCheck commit(final ModelCheck dataObj) {
        assert (dataObj != null);
        assert (isModified());

        PyroMod domain = EltaBex.getApp().getMediator();
        // Groups the save and the tag update so they execute together under the "Edit Check"
        // label.
        CompositeTask<PyroMod> editTask = new CompositeTask<PyroMod>(domain);

        // Save the model check
        editTask.addTask(new AOneTimeTask() {
            @Override
            public void run() {
                saveCheck(dataObj);
            }
        });
        
        // Update the tags
        editTask.addTask(d_tags.getUpdateTagsTask(domain, dataObj));

        EltaBex.getApp().getMediator().getTaskManager().exec(editTask, Intl.intl("Edit Check"));
        setModified(false);
        return dataObj;
    }

    /**
     * If the selected type disagrees with the current description, the description is replaced
     * first. For example, a check holding a RecordCheckDesc with Surface selected gets a new
     * SurfaceCheckDesc, which the surface panel then fills. Switching to Record starts from a
     * RecordCheckDesc with an empty list.
     */
    protected void saveCheck(ModelCheck modelCheck) {
        modelCheck.setDescription(d_desc.getText());
        String checkType = (String) d_checkType.getSelectedItem();
        // With no selection, only the description is saved.
        if (checkType != null) {

            if (checkType.equals(SURFACE_CHECK)) {
                if (modelCheck.getCheckDesc() instanceof RecordCheckDesc) {
                    modelCheck.setCheckDesc(new SurfaceCheckDesc());
                }
                d_surfaceCheckPanel.updateCheck(modelCheck);
            }
            if (checkType.equals(RECORD_CHECK)) {
                if (modelCheck.getCheckDesc() instanceof SurfaceCheckDesc) {
                    modelCheck.setCheckDesc(new RecordCheckDesc(new ArrayList<>()));
                }
                d_recordCheckPanel.updateCheck(modelCheck);
            }

        }
    }

    @Override
    public guiPanel getEditorPanel() {
        // The editor is its own panel.
        return this;
    }
}
