/*
 * Base for panels that edit the current selection. It observes the data's events. On a selection
 * change, a child added or removed, or a supported-property change on a selected object, it
 * releases the current editor panels and asks the subclass for new ones. It then binds those
 * panels to the selected component elements and updates the layout. Every event batch is then
 * forwarded to the active panels. Panel providers ("ribbons") come either from the data of a
 * GroupedSequence tree or from a supplier.
 */
package evdator.mv.gui;

import java.awt.Container;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import melvotra.gui.guiPanel;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.GroupedSequence;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

import evdator.EvdatorApp;
import evdator.actions.CompElementActions;
import evdator.actions.Undo;
import evdator.data.ICompElement;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.feature.comps.ISelectionPanelProvider;
import evdator.gui.APropEditPanel;
import evdator.util.MerlinProps;

/**Base layout for selection editors 
 */
public abstract class SelectionEditorPanel<T extends ISelectionPanelProvider> extends 
		APropEditPanel<MerlinProps> implements IEventObserver {
	private static final long serialVersionUID = 9219945208404511010L;
	
	protected EvdatorData d_md;
	/**
	 * Starts as an empty list, so commit and update do nothing before the first rebuild.
	 */
	protected List<EditorPanel> d_activePanels;
	//Rules to decide which tabs to use, and group together edit panels
	protected Collection<T> d_ribbons = new LinkedIdentityHashSet<>();
	
	public SelectionEditorPanel(EvdatorData md, GroupedSequence tabRoot) {
		super();
		
		d_md = md;
		d_activePanels = Collections.emptyList();
		md.getEvents().addObserver(this);
		
		// Adds each tree node's data as a provider, with an unchecked cast to T. Nodes with null
		// data are skipped.
		tabRoot.traverse(obj -> {
			if(obj.current.data != null)
				d_ribbons.add((T) obj.current.data);
		});
	}
	
	public SelectionEditorPanel(EvdatorData md, Supplier<Collection<T>> panelProviders) {
		super();
		
		d_md = md;
		d_activePanels = Collections.emptyList();
		md.getEvents().addObserver(this);
		
		d_ribbons.addAll(panelProviders.get());
	}
	
	@Override
	public void commit() {
		for(EditorPanel panel : d_activePanels)
			panel.commit();
	}
	
	
	//Panels to show for the given selection
	protected abstract List<EditorPanel> getActivePanels(Set<ICompElement> selectedObjs);
	
	/**
	 * Gathers, in provider order, the sections of every provider that reports itself enabled for
	 * the given shared and unshared property sets.
	 */
	protected Collection<EditorPanel> loadEditorsFromRibbons(Set<Object> sharedProps, 
			Set<Object> unsharedProps) {
		List<EditorPanel> activeRibbonPanels = new ArrayList<>();
		for(ISelectionPanelProvider panelSrc : d_ribbons) {
			if(!panelSrc.isEnabled(sharedProps, unsharedProps))
				continue;
			activeRibbonPanels.addAll(panelSrc.getSections());
		}
		return activeRibbonPanels;
	}
	
	/**Update layout due to new data */
	protected void updatePanels() {
		MerlinSelectionModel sel = d_md.selection;
		// Old panels are released before the list is replaced, so they stop holding the previous
		// selection.
		for(EditorPanel panel : d_activePanels)
			panel.release();
		
		Set<ICompElement> objs = sel.getSelected(ICompElement.class);
		// Only ICompElement objects in the selection are passed to the subclass and bound.
		d_activePanels = getActivePanels(objs);
		
		for(EditorPanel activePanel : d_activePanels)
			activePanel.bind(objs);
	}
	
	/**Update visibility or order of tabs/subpanels. */
	protected abstract void updateLayout();
	
	@Override
	public void update(Events events) {
		boolean newData = false;
	
		for(EventChannel<?> channel : events.getChannels()) {
			// A batch counts as new data if any channel has a selection change, a child added or
			// removed, or a supported-props change on an object that is currently selected. The
			// loop stops at the first match.
			if(((EventChannel) channel).containsChange(EvdatorData.SELECTION_CHANGED) || 
					((EventChannel) channel).containsChange(EvdatorData.CHILD_ADDED) ||
					((EventChannel) channel).containsChange(EvdatorData.CHILD_REMOVED)||
					channel.getChangedObjs(EvdatorData.SUPPORTED_PROPS_CHANGED).stream().
						anyMatch(o -> d_md.selection.isSelected(o))) {
				newData = true;
				break;
			}
		}
		
		//Re-pack the entire set of panels on new data; the active panels always get the events
		if(newData) {
			// Panels are rebuilt before the layout update, because updateLayout works on the new
			// d_activePanels.
			updatePanels();
			updateLayout();
		}
		// Runs whether or not panels were rebuilt. After a rebuild, the new panels get the same
		// batch that triggered it.
		for(EditorPanel panel : d_activePanels)
			panel.update(events);
	}
	
	protected static <T> Collection<T> filter(Collection<?> objs, Class<T> clazz) {
		return theUtil.filter(objs, clazz); 
	}	
	
	/**A child panel of an edit panel. Supports callbacks. */
	public static class EditorPanel extends guiPanel implements PropConnections.IPropConnection {
		private static final long serialVersionUID = 475979557780107511L;
		
		/**
		 * Connections receive update, commit, bind and release in the order they were added.
		 */
		private final List<PropConnections.IPropConnection> d_conns = new LinkedList<>();
		private Collection<ICompElement> d_objs = Collections.emptyList();
		
		private final String d_title;
		
		public EditorPanel() {
			d_title = "";
		}
		public EditorPanel(LayoutManager layoutManager) {
			super(layoutManager);
			d_title = "";
		}
		public EditorPanel(String panelDesc) {
			d_title = panelDesc;
		}
		
		@Override
		public void setVisible(boolean visible) {
			super.setVisible(visible);
			//Hide or show any separators that belong with this element
			Container parent = getParent();
			// Separators are toggled only when the parent is an APropEditPanel; other parents just
			// get the plain visibility change.
			if(parent instanceof APropEditPanel<?>)
				((APropEditPanel<?>) parent).setPriorSeparatorVisible(this, visible);
		}
		
		@Override
		public void update(Events events) {
			for(PropConnections.IPropConnection conn : d_conns)
				conn.update(events);
		}
		
		@Override
		public void commit() {
			for(PropConnections.IPropConnection conn : d_conns)
				conn.commit();
		}
		
		public void addConnection(PropConnections.IPropConnection conn) {
			d_conns.add(conn);
		}
		
		@Override
		public void bind(Collection<ICompElement> objs) {
			// Keeps the bound collection so getObjects can return it until release resets it to
			// empty.
			d_objs = objs;
			for(PropConnections.IPropConnection conn : d_conns)
				conn.bind(objs);
		}
		
		@Override
		public void release() {
			for(PropConnections.IPropConnection conn : d_conns)
				conn.release();
			d_objs = Collections.emptyList();
		}
		
		public Collection<ICompElement> getObjects() {
			return d_objs;
		}
		
		public String getTitle() {
			return d_title;
		}
	}

	
	/**Sets a property on the given objects as a single undoable action.
	 */
	public static <ObjT extends ICompElement, PropT> void setPropRecursive(
			String actionName, CompElementActions.IObjectProp<ObjT, PropT> prop,
			Collection<? extends ObjT> objs, PropT newVal) {
		// Everything prop.set changes between begin and end is recorded as the one undoable action
		// named actionName.
		Undo.begin(actionName);
		EvdatorData md = EvdatorApp.getApp().getData();
		prop.set(md, (Collection<ObjT>) objs, newVal);
		
		Undo.end(EvdatorApp.getApp().getData());
	}


	public static <ObjT extends ICompElement, PropT> void setPropRecursive(
			String actionName, Object prop, Collection<? extends ObjT> objs, PropT newVal) {
		// Lets callers pass an untyped prop. An object that is not a
		// CompElementActions.IObjectProp fails with a ClassCastException at this cast.
		setPropRecursive(actionName, (CompElementActions.IObjectProp<ObjT, PropT>) prop, objs, newVal);
	}
}
