/*
 * Shows a single labelled tag editor row and lets a device editor load tags from an object or get
 * back a Task that stores the edited tags. The constructor lays out its row with its own
 * add(GridBagHelper), the same method another panel can call to place the row itself.
 */
package eltabex.gui.devices;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.tags.ITaggable;
import eltabex.gui.IGridBagAdder;
import eltabex.gui.TagEditor;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;
import melvotra.util.Task;

public class TagsPnl extends guiPanel implements IGridBagAdder
{
    private static final long serialVersionUID = 1L;

    
    private final TagEditor d_editor;

    public TagsPnl()
    {
        d_editor = new TagEditor();
        GridBagHelper gb = new GridBagHelper(this);
        add(gb);
        gb.finalizeRows();
    }

    @Override
    public void add(GridBagHelper gb) 
    {
        gb.addRow(Intl.intl("Tags:"), d_editor.getEditor(),0,1.);
    }
    
    
    public void load(ITaggable tagObj)
    {
        d_editor.initTags(tagObj);
    }
    
    
    /**
     * The returned task carries the pending tag edits; nothing is stored until a caller runs it.
     */
    public Task getSaveAction(PyroMod domain, ITaggable devc)
    {
        return d_editor.getUpdateTagsTask(domain, devc);
    }
}
