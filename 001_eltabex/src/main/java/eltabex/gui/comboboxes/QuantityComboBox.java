/*
 * Implements a combo box of quantities built from three groups, in order: object quantities,
 * quantities already picked by the user, and static quantities, all passing the current filter.
 * Object quantities are either listed in full or collapsed into one entry per category. Choosing a
 * collapsed entry opens ObjQuantDlg, which builds an ObjectQuantity from a chosen quantity and one
 * object per argument. setSelectedItem then records that result and rebuilds the list so it
 * appears. Changing the filter or the expanded flag also rebuilds the list through updateList,
 * which keeps the current selection when it is still present.
 */
package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.util.Filters;
import melvotra.util.theUtil;

public class QuantityComboBox extends guiComboBox<IQuantity>
{
	private static final long	serialVersionUID	= -4971250756057794463L;
	private final String		d_nullName;

	/**
	 * Holds one category of object quantities shown as a single collapsed row; it is not an
	 * IQuantity, so updateList never picks it as a default selection.
	 */
	private static class ObjectQuantEntry
	{
		public final Quantity[]	quantities;
		public final Quantity	preferredDefault;
		public final String		typeName;
		public final String		comboDesc;

		public ObjectQuantEntry(Quantity preferredDefault, Quantity... quantities)
		{
			this.quantities = quantities;
			this.preferredDefault = preferredDefault;
			// The category is taken from the first quantity, so at least one quantity must be
			// passed.
			assert quantities[0].category != null;
			this.typeName = quantities[0].category;
			this.comboDesc = String.format(Intl.intl("[%s Quantity]..."), typeName);
		}

		@Override
		public String toString()
		{
			return comboDesc;
		}
	}

	/**
	 * list of the imported Quantities (nee Object Quantities)s. Arranged oldest
	 * to youngest
	 */
	private final Set<ObjectQuantity>	d_importedObjMsrs;

	/**
	 * When true, every object quantity is listed individually; when false, one ObjectQuantEntry is
	 * listed per category.
	 */
	private boolean                     d_expandObjMsrs;
	private Predicate<Quantity>			d_filter;

	public QuantityComboBox() {
		this(Filters.acceptAll(Quantity.class));
	}

	public QuantityComboBox(long outputTypes, QuantityType... quantityTypes) {
		this(new QuantityUtil.TypeFilter(outputTypes, quantityTypes));
	}

	public QuantityComboBox(Predicate<Quantity> filter) {
		this(null, filter);
	}

	public QuantityComboBox(String nullName, long outputTypes, QuantityType... quantityTypes) {
		this(nullName, new QuantityUtil.TypeFilter(outputTypes, quantityTypes));
	}

	public QuantityComboBox(String nullName, Predicate<Quantity> filter) {
		// The imported set must exist before updateList below, because getDefaultList reads it.
		this.d_importedObjMsrs = new LinkedHashSet<ObjectQuantity>();
		this.d_nullName = nullName;
		this.d_filter = filter;
		this.setMaximumRowCount(12);

		d_expandObjMsrs = false;

		// The list is built before the renderer is installed and before the minimum size is taken
		// from the preferred size.
		updateList(getSelectedItem());

		setRenderer(new DefaultListCellRenderer() {
			private static final long	serialVersionUID	= 39318149364329461L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Component items such as the JSeparator are drawn as themselves, not as text.
				if(value instanceof java.awt.Component)
					return(Component)value;

				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				String name;
				// The null row shows d_nullName; that row exists only when d_nullName is set.
				if(value == null) {
					if(d_nullName == null)
						return this;
					name = d_nullName;
				}
				else if(value instanceof IQuantity)
					name = ((IQuantity)value).getDescription();
				else
					name = value.toString();

				setText(name);
				return this;
			}
		});

		setMinimumSize(getPreferredSize());
	}

	public Predicate<Quantity> getFilter() {
		return d_filter;
	}

	public void setFilter(Predicate<Quantity> filter) {
		// Only a different Predicate instance triggers a rebuild; passing the current filter again
		// does nothing.
		if(filter == this.d_filter) {
			return;
		}
		this.d_filter = filter;
		updateList(getSelectedItem());
	}

	public void setObjectMsrsExpanded(boolean expanded)
	{
		if(this.d_expandObjMsrs == expanded)
			return;
		this.d_expandObjMsrs = expanded;
		updateList(getSelectedItem());
	}

	// Rebuilds the list. If newSel is in the new list, keep it selected.
	@SuppressWarnings("unchecked")
	protected void updateList(IQuantity newSel)
	{
		// oldSel is read before setModel replaces the model, since the new model has its own
		// selection.
		IQuantity oldSel = getSelectedItem();
		List<Object> items = new ArrayList<Object>();
		if(d_nullName != null)
			items.add(null);
		items.addAll(getDefaultList());
		setModel(new DefaultComboBoxModel(items.toArray(new Object[items.size()])));
		// Fallback picks the first IQuantity, skipping the null row, collapsed entries and
		// separators. For example, with items [null, entry, separator, Q1, Q2] it selects Q1; with
		// no IQuantity it selects null.
		if(!items.contains(newSel)) {
			newSel = null;
			for(Object obj : items) {
				if(obj instanceof IQuantity) {
					newSel = (IQuantity)obj;
					break;
				}
			}
			setSelectedItem(newSel);
		}
		else if(theUtil.equal(newSel, oldSel)) {
			// need to re-set the value to force the combo box to realize it
			// has changed to it's list. Otherwise the combo box picks a different
			// item.
			ActionListener[] alisteners = getActionListeners();
			ItemListener[] ilisteners = getItemListeners();
			for(ActionListener listener : alisteners)
				removeActionListener(listener);
			for(ItemListener listener : ilisteners)
				removeItemListener(listener);
			setSelectedItem(newSel);
			for(ActionListener listener : alisteners)
				addActionListener(listener);
			for(ItemListener listener : ilisteners)
				addItemListener(listener);
		}
		else {
			setSelectedItem(newSel);
		}

		// need to resize the dialog or it doesn't show the widest size.
		Window parent = SwingUtilities.getWindowAncestor(this);
		// Packing the enclosing window lets it grow to fit the widest new entry.
		if(parent != null)
			parent.pack();
	}

	@Override
	public void setSelectedItem(Object anObject)
	{
		if(anObject instanceof ObjectQuantEntry) {
			// The dialog filters with the same predicate as the list, so it offers only quantities
			// the combo box would accept.
			ObjQuantDlg dlg = new ObjQuantDlg(this, (ObjectQuantEntry)anObject, this.d_filter);
			// The popup is closed before the modal dialog opens.
			setPopupVisible(false);
			// On OK the created ObjectQuantity re-enters this method and takes the ObjectQuantity
			// branch; on cancel the selection is unchanged.
			if(dlg.doModal() == guiDialog.OK)
				setSelectedItem(dlg.saveData());
		}
		else if(anObject instanceof ObjectQuantity) {
			// if it's a quantity then we may want to update list to show it.
			if(d_importedObjMsrs.add((ObjectQuantity)anObject))
				updateList((ObjectQuantity)anObject);
			else
				super.setSelectedItem(anObject);
		}
		else if(anObject instanceof java.awt.Component) {
			// ignore if it's the separator that we put on the list.
		}
		else
			super.setSelectedItem(anObject);
	}

	/**
	 * Builds the entries shown in the combo box.
	 */
	protected Collection<?> getDefaultList() {

		// The LinkedHashSet keeps insertion order and drops repeats, so an imported quantity equal
		// to an expanded one appears only once, in its earlier place.
		Set<Object> vals = new LinkedHashSet<Object>();

		if(d_expandObjMsrs) {
			List<ObjectQuantity> oqs = QuantityUtil.generateAllObjectQuanties(EltaBex.getApp().getMediator(), d_filter, true);
			vals.addAll(oqs);
		}
		else {
			List<ObjectQuantEntry> entries = getCollapsedObjectEntries();
			if(!entries.isEmpty()) {
				vals.addAll(entries);
				// A separator follows the object group only when the group is not empty.
				vals.add(new JSeparator());
			}
		}

		if(d_importedObjMsrs != null && !d_importedObjMsrs.isEmpty()) {
			vals.addAll(d_importedObjMsrs);
			vals.add(new JSeparator());
		}
		vals.addAll(QuantityUtil.generateStaticQuantities(d_filter, true));

		return vals;
	}

	private List<ObjectQuantEntry> getCollapsedObjectEntries() {

		// A category is kept only if at least one of its quantities passes both d_filter and the
		// object check below.
		Map<String, List<Quantity>> categoryMap = QuantityUtil.groupObjQuantities();
		Predicate<Quantity> objectsExistFilter = new Predicate<Quantity>() {

			@Override
			public boolean test(Quantity o) {
				// Each argument slot needs at least one valid object in the model; a quantity with
				// no arguments always passes.
				for(int m = 0; m < o.getNumArgs(); ++m) {
					Collection<? extends IPyroObject> objs = QuantityUtil.getValidArguments(EltaBex.getApp().getMediator(), o, m);
					if(objs.isEmpty()) {
						return false;
					}
				}
				return true;
			}
		};
		Predicate<Quantity> filter = d_filter.and(objectsExistFilter);

		List<ObjectQuantEntry> entries = new ArrayList<QuantityComboBox.ObjectQuantEntry>();
		for(Map.Entry<String, List<Quantity>> entry : categoryMap.entrySet()) {
			if(!theUtil.filter(entry.getValue(), filter).isEmpty()) {
				// The entry keeps all quantities of the category, sorted, and not only the ones
				// that passed; ObjQuantDlg filters them again.
				Collection<Quantity> objQuants = QuantityUtil.sort(entry.getValue());
				ObjectQuantEntry ent = new ObjectQuantEntry(QuantityUtil.getDefaultQuantForCategory(entry.getKey()), objQuants.toArray(new Quantity[objQuants.size()]));
				entries.add(ent);
			}
		}

		// Entries are ordered by their displayed text, which is built from the category name.
		Collections.sort(entries, new ANameSorter<ObjectQuantEntry>() {
			@Override
			protected String getName(ObjectQuantEntry o)
			{
				return o.comboDesc;
			}
		});
		return entries;
	}

	/**
	 * Implements a modal picker that lists the filtered quantities of one category and, for the
	 * selected quantity, one combo box of valid objects per argument.
	 */
	private static class ObjQuantDlg extends guiDialog
	{
		private static final long serialVersionUID = 1891475417110161943L;

		private final guiComboBox<Quantity>	d_quantCB;
		private final ObjectPanel			d_objectPnl;

		public ObjQuantDlg(Component owner, ObjectQuantEntry entry, Predicate<Quantity> filter) {
			super(SwingUtilities.getWindowAncestor(owner), Intl.intl("Choose Quantity"), guiDialog.OK | guiDialog.CANCEL);
			Predicate<Quantity> objFilter = new Predicate<Quantity>() {
				@Override
				public boolean test(Quantity o) {
					for(int m = 0; m < o.getNumArgs(); ++m) {
						Collection<? extends IPyroObject> objs = QuantityUtil.getValidArguments(EltaBex.getApp().getMediator(), o, m);
						if(objs.isEmpty()) {
							return false;
						}
					}
					return true;
				}
			};
			filter = filter.and(objFilter);

			// Only quantities passing the caller's filter and having objects for every argument
			// are offered.
			d_quantCB = new guiComboBox<Quantity>(theUtil.filter(Arrays.asList(entry.quantities), filter));
			d_quantCB.setRenderer(new DefaultListCellRenderer() {
				private static final long	serialVersionUID	= -6557235785954199277L;

				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if(value instanceof Quantity) {
						Quantity msr = (Quantity)value;
						setText(msr.name);
					}
					return c;
				}
			});

			d_objectPnl = new ObjectPanel();

			// Only the SELECTED half of an item change acts, so the object combo boxes and layout
			// are rebuilt once per switch.
			d_quantCB.addItemListener(e -> {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    d_objectPnl.update();
                    updateLayout();
                    pack();
                }
            });

			if(entry.preferredDefault != null)
				d_quantCB.setSelectedItem(entry.preferredDefault);

			updateLayout();
		}

		@SuppressWarnings("unchecked")
		private void updateLayout()
		{
			// The rows are rebuilt from the panel's arrays, so ObjectPanel.update must run first
			// whenever the quantity changes.
			getDialogPane().removeAll();
			GridBagHelper gb = new GridBagHelper(getDialogPane(), true);
			gb.addRow(Intl.intl("Quantity:"), d_quantCB);
			for(int m = 0; m < d_objectPnl.d_objectLabels.length; ++m)
				gb.addRow(d_objectPnl.d_objectLabels[m] + ":", d_objectPnl.d_objectCBs[m], 1.0);
			gb.finalizeRows();
		}

		@SuppressWarnings("unchecked")
		private class ObjectPanel extends guiPanel
		{
			private static final long		serialVersionUID	= -3976662525118510111L;

			private guiComboBox<? extends IPyroObject>[] d_objectCBs;
			private String[] d_objectLabels;

			public ObjectPanel()
			{
				update();
			}

			public void update()
			{
				removeAll();
				GridBagHelper gb = new GridBagHelper(this);
				Quantity quantity = ObjQuantDlg.this.d_quantCB.getSelectedItem();
				// Earlier picks are kept by argument position. For example, moving from a
				// two-argument quantity to a one-argument one keeps the first pick if that object
				// is still valid for the new slot.
				int numObjectCbs = d_objectCBs == null ? 0 : d_objectCBs.length;
				IPyroObject[] prevSelections = new IPyroObject[numObjectCbs];
				if(numObjectCbs > 0) {
					for(int i = 0; i < d_objectCBs.length; ++i) {
						prevSelections[i] = d_objectCBs[i].getSelectedItem();
					}
				}
				d_objectCBs = new guiComboBox[quantity.getNumArgs()];
				d_objectLabels = new String[quantity.getNumArgs()];
				for(int m = 0; m < quantity.getNumArgs(); ++m) {
					Collection<? extends IPyroObject> objs = QuantityUtil.getValidArguments(EltaBex.getApp().getMediator(), quantity, m);
					d_objectCBs[m] = new guiComboBox<>(Util.sort(objs));
					d_objectCBs[m].setRenderer(new DefaultListCellRenderer() {
						private static final long	serialVersionUID	= -8989509286590543699L;

						@Override
						public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
							Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
							if(value instanceof INamed) {
								INamed obj = (INamed)value;
								setText(obj.getName());
							}
							return c;
						}
					});
					// A previous pick is restored only if it is valid for the new quantity;
					// otherwise the new combo keeps its own default.
					if(m < prevSelections.length && objs.contains(prevSelections[m])) {
						d_objectCBs[m].setSelectedItem(prevSelections[m]);
					}
					Class type = quantity.requiredTypes[m];
					// Each label is the tree-view category name for the argument's required type.
					d_objectLabels[m] = TVEntryPoints.ep(type).getCategoryName(null);
				}
				gb.finalizeRows();
			}

			public IPyroObject[] saveData()
			{
				// Returns one object per argument in argument order, matching the order
				// quantity.create expects below.
				IPyroObject[] data = new IPyroObject[d_objectCBs.length];
				for(int m = 0; m < data.length; ++m)
					data[m] = d_objectCBs[m].getSelectedItem();
				return data;
			}
		}

		public ObjectQuantity saveData()
		{
			Quantity quant = d_quantCB.getSelectedItem();
			// The ObjectQuantity is created from the selected quantity and the chosen objects.
			return quant.create(d_objectPnl.saveData());
		}
	}
}
