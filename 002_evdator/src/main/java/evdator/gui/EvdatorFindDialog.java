package evdator.gui;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;

import melvotra.gui.dialogs.AFindDlg;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.util.Filters;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.INamed;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.geom.IMerlinGeomSrc;

/** A find dialog that searches the model's objects by name and/or tag. */
public class EvdatorFindDialog extends AFindDlg<INamed, EvdatorData>
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Both checkboxes stay null until getSubclassComponents() runs, and find() reads them, so that
     * method must have been called before any search.
     */
    private guiCheckBox d_objectNames;
    private guiCheckBox d_objectTags;
    
    // ----------

    public EvdatorFindDialog(Window owner, EvdatorData md)
    {
        super(owner, md);
    }
    
    // ----------

    @Override
    protected Collection<JComponent> getSubclassComponents()
    {
        // create the components for this subclass
        if (d_objectNames == null)
        {
            // Both options start selected, so a fresh dialog matches on names and tags together.
            d_objectNames = new guiCheckBox(Intl.intl("Object Names"));
            d_objectNames.setToolTipText(Intl.intl("Includes the names of objects in the search."));
            d_objectNames.setSelected(true);
        }
        
        if (d_objectTags == null)
        {
            d_objectTags = new guiCheckBox(Intl.intl("Object Tags"));
            d_objectTags.setToolTipText(Intl.intl("Includes an object's tags in the search."));
            d_objectTags.setSelected(true);
        }
        
        return List.of(d_objectNames, d_objectTags);
    }

    /**
     * The search runs inside UIHook.run as an AMerlinOp named "Find" rather than directly on the
     * caller's stack.
     */
    @Override
    public void perform(guiComboBox<String> findComboBox, guiLabel messageLabel, ActionAfterQuery action)
    {
        // run the action as an application operation
        UIHook.run(this, "Find", new AMerlinOp()
        {
            @Override
            public void run(EvdatorApp app, EvdatorData md)
            {
                EvdatorFindDialog.this.run(findComboBox, messageLabel, action);
            }
        }, 0);
    }

    /**
     * Whitespace-only text returns an empty set before the model is walked.
     */
    @Override
    protected Collection<INamed> find(String text)
    {
        // return nothing for a blank search
        if (text.trim().isEmpty())
            return Collections.emptySet();

        // make the queryable stream of objects
        List<INamed> objects = new ArrayList<>();
        EvdatorData md = getDomain();
        // Top-level children that are INamed are searched, plus every deep member of each
        // Composite child. A child that is both contributes itself and its members.
        for (Object child : EntryPointFactory.get(md).tvEntryPoint.getChildren(md, md))
        {
            if (child instanceof INamed)
                objects.add((INamed) child);
            
            if (child instanceof Composite)
                objects.addAll(((Composite) child).getDeepMembers());
        }
        
        // special case of "numtris"
        if (text.toLowerCase().startsWith("numtris"))
            return objects.stream().filter(getNumTrisFilter(text)).collect(Collectors.toList());
        
        // general case: search by name or tag
        Function<INamed, Stream<String>> getSearchStrings; // here's where we decide what properties should be searched (or none)
        
        // Only text not starting with "numtris" reaches here, and only this path looks at the
        // checkboxes. A "numtris" query ignores them.
        if (d_objectNames.isSelected() && d_objectTags.isSelected())
        {
            getSearchStrings = (o) -> {
                Stream<String> strings = Stream.of(o.getName());
                // Tags are searched only when TAGS appears among getPropTypes(1). Each tag's name
                // is then appended after the object's own name.
                if (o instanceof ICompElement celem && celem.getPropTypes(1).contains(EvdatorData.TAGS))
                    strings = Stream.concat(strings, celem.getProp(EvdatorData.TAGS).stream()
                                                                                   .flatMap(tags -> tags.stream())
                                                                                   .map(NamedMerlinObj::getName));
                return strings;
            };
        }
        else if (d_objectNames.isSelected())
            getSearchStrings = (o) -> Stream.of(o.getName());
        else if (d_objectTags.isSelected())
        {
            getSearchStrings = (o) -> {
                if (o instanceof ICompElement celem && celem.getPropTypes(1).contains(EvdatorData.TAGS))
                    return celem.getProp(EvdatorData.TAGS).stream()
                                                             .flatMap(tags -> tags.stream())
                                                             .map(NamedMerlinObj::getName);
                return Stream.empty();
            };
        }
        else
            getSearchStrings = (o) -> Stream.empty(); // neither checked? nothing found!

        return performSearch(text, objects, getSearchStrings);
    }

    /**
     * With the iterator exhausted, the selection stays as it is and no undo step is recorded.
     */
    @Override
    protected void selectNext()
    {
    	// case: no more left? return
        if (!getIterator().hasNext())
            return;

        // lock for writing while the selection changes
        try (EvdatorData.WriteLock lock=getDomain().lockWrite())
        {
            Undo.begin(Intl.intl("Find Next"));
            // The restore-selection entry must be inserted before the selection changes, so
            // undoing returns to the previous selection. The whole undo step is recorded while the
            // write lock is held.
            Undo.insertUndoEntry_restoreSelection(getDomain());
            getDomain().selection.set(getIterator().next());
            Undo.end(getDomain());
        }
        
        // a highlight now exists in the main view due to selecting. Show it in the tree view!
        showSelectionInTree();
    }

    @Override
    protected void selectAll()
    {
    	// lock for writing while the selection changes
    	try (EvdatorData.WriteLock lock=getDomain().lockWrite())
    	{
    		Undo.begin(Intl.intl("Find All"));
    		Undo.insertUndoEntry_restoreSelection(getDomain());
    		getDomain().selection.set(getSelection());
    		Undo.end(getDomain());
    	}
        
        // a highlight now exists in the main view due to selecting. Show it in the tree view!
    	showSelectionInTree();
    }

    // ----------

    /** 
     * Shows the current selection in the tree view, delayed on the event queue.
     */
    private static void showSelectionInTree()
    {
        // The tree update is queued on the event thread and runs after the write lock is released.
        // If there is no app at that point, the update is skipped.
        EventQueue.invokeLater(() -> {
            EvdatorApp app = EvdatorApp.getApp();
            if (app!=null)
                app.getTreeView().showCurrentSelection();
        });
    }
    
    /**
     * Returns a filter accepting geometry elements whose triangle count matches the given query, e.g. "numtris > 100".
     * <p>
     * Fails quietly for an invalid query, rejecting all.
     */
    private static Predicate<INamed> getNumTrisFilter(String text)
    {
        // NOTE: every failure here rejects all elements
        if (!text.toLowerCase().startsWith("numtris"))
            return Filters.rejectAll();
        
        // The query is split on spaces only and must give exactly three tokens, e.g. "numtris >=
        // 100". "numtris>=100" is a single token and rejects everything.
        StringTokenizer toks = new StringTokenizer(text, " ");
        if (toks.countTokens()!=3)
            return Filters.rejectAll();
        
        // The first token only had to start with "numtris" (checked above), so its exact content
        // is not examined.
        toks.nextToken(); // skip 'numtris'
        
        String compStr = toks.nextToken();
        String numStr = toks.nextToken();
        IntPredicate comparator=null;

        switch (compStr)
        {
            case ">":
                // Every comparator tests the difference numPrims - num against zero. For example,
                // 120 triangles with "> 100" gives 20 > 0, so the element is accepted.
                comparator = (i) -> i > 0;
                break;
            case ">=":
                comparator = (i) -> i >= 0;
                break;
            case "<":
                comparator = (i) -> i < 0;
                break;
            case "<=":
                comparator = (i) -> i <= 0;
                break;
            case "==":
                comparator = (i) -> i == 0;
                break;
            default:
                return Filters.rejectAll();
        }
        
        // get the number of triangles
        int num;
        try
        {
            num = Integer.parseInt(numStr.trim());
        }
        catch (Throwable t) // e.g. failure to parse causes NumberFormatException, reject all
        {
            return Filters.rejectAll();
        }
        
        // finally, now we can search
        int testnum = num; // effectively final copies for the lambda
        IntPredicate testcomp = comparator; // ditto
        return (elem) -> {
            // Elements that are not IMerlinGeomSrc are always rejected, whatever the comparison.
            if (!(elem instanceof IMerlinGeomSrc))
                return false;
            IMerlinGeomSrc geom = (IMerlinGeomSrc) elem;
            
            // get the number of triangles in the object
            int numPrims = geom.getGeom().getNumPrims(1);
            
            // make sure it conforms
            return testcomp.test(numPrims-testnum); // compare the difference against zero
        };
    }
}
