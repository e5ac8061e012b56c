package melvotra.cad.in;

import static melvotra.Intl.intl;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.cad.bim.BIMType;
import melvotra.geometry.AABox;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.ColorIcon;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.wizard.AWizardCard;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * The CAD import wizard: reads the file of {@link #FILE}, lets the user choose the file's length unit, an
 * offset and a background rectangle, shows the file's materials and warnings, and builds the imported tree.
 * <p>
 * Use: set the options, show {@link #getFirstWizardCard}, take {@link #finalizeResult}, then {@link #cleanup}.
 */
public class CadImportUI
{
	/** The file to import. */
	public static final Prop<File> FILE = new Prop<>("CadImportUI.FILE", null);
	/** The unit lengths are shown in. */
	public static final Prop<IUnitSrc> LENGTH_UNIT_SRC = new Prop<>("CadImportUI.LENGTH_UNIT_SRC", null);
	/** Makes the imported materials, from their names and attributes. */
	public static final Prop<BiFunction<String, IMatAttrs, IMaterial>> MAT_FACTORY = new Prop<>("CadImportUI.MAT_FACTORY", null);
	/** The offset added to the imported geometry; zero if not set. */
	public static final Prop<UnitPoint3D> DEF_OFFSET = new Prop<>("CadImportUI.DEF_OFFSET", null);
	/** Receives the reader's warnings. */
	public static final Prop<WarningReport<Warning>> WARNINGS = new Prop<>("CadImportUI.WARNINGS", null);
	/** Whether the result keeps the openings ({@link BIMType#FeatureElementSubtraction}) of the file. */
	public static final Prop<Boolean> INCLUDE_ELEMENT_SUBTRACTIONS = new Prop<>("CadImportUI.INCLUDE_ELEMENT_SUBTRACTIONS", false);

	/** The length unit the file is drawn in; kept from one import to the next. */
	private static final Prop<Unit> SRC_UNIT = new Prop<>("CadImportUI.SRC_UNIT", null);
	/** Whether to add a background rectangle under the imported geometry; kept from one import to the next. */
	private static final Prop<Boolean> BACKGROUND = new Prop<>("CadImportUI.BACKGROUND", false);
	private static final Prop<IGeomImportSession> SESSION = new Prop<>("CadImportUI.SESSION", null);
	private static final Prop<IOException> READ_ERROR = new Prop<>("CadImportUI.READ_ERROR", null);

	private static final Unit[] SRC_UNITS = { SI.MILLI(SI.METER), SI.CENTI(SI.METER), SI.METER, NonSI.INCH, NonSI.FOOT };
	private static final Color BACKGROUND_COLOR = Color.BLACK;

	/** Reads the file of {@link #FILE} and returns the first card of the wizard. */
	public static AWizardCard<IPropertySet> getFirstWizardCard(IPropertySet options)
	{
		try
		{
			options.set(SESSION, CadImporter.open(options.get(FILE)));
		}
		catch (IOException e)
		{
			options.set(READ_ERROR, e);
		}
		return new ImportCard(options, new ContentsCard(options));
	}

	/**
	 * @return the top nodes of the file, in {@link IGeomImportSession#DST_LENGTH_UNIT}, offset by
	 * {@link #DEF_OFFSET}; the reader's warnings go to {@link #WARNINGS}
	 * @throws UncheckedIOException if the file could not be read
	 */
	public static Collection<IGeomImportSession.Node> finalizeResult(IPropertySet options)
	{
		IGeomImportSession session = options.get(SESSION);
		if (session == null)
			throw new UncheckedIOException(options.get(READ_ERROR));
		Unit dst = options.get(IGeomImportSession.DST_LENGTH_UNIT);
		UnitPoint3D offset = options.get(DEF_OFFSET);
		Collection<IGeomImportSession.Node> nodes = session.getNodes(getSrcUnit(options), dst,
				offset == null ? new Vector3d() : offset.getVector3dValue(dst), options.get(MAT_FACTORY));
		WarningReport<Warning> report = options.get(WARNINGS);
		for (String warning : session.getWarnings())
			report.addWarning(new Warning(warning, ""));
		if (!options.get(INCLUDE_ELEMENT_SUBTRACTIONS))
			nodes = filter(nodes, n -> !n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction));
		return nodes;
	}

	/** @return the nodes <code>filter</code> accepts, with their children filtered alike */
	public static Collection<IGeomImportSession.Node> filter(Collection<IGeomImportSession.Node> nodes,
			Predicate<IGeomImportSession.Node> filter)
	{
		List<IGeomImportSession.Node> result = new ArrayList<>();
		for (IGeomImportSession.Node n : nodes)
		{
			if (filter.test(n))
				result.add(new IGeomImportSession.Node(n.id, n.name, n.transform, n.dg, n.props,
						new ArrayList<>(filter(n.children, filter))));
		}
		return result;
	}

	/**
	 * @param bounds the bounds of the imported geometry
	 * @return the background rectangle if the user asked for one, otherwise null
	 */
	public static DisplayGeom createBackgroundQuad(IPropertySet options, Supplier<AABox> bounds)
	{
		return options.get(BACKGROUND) ? createBackgroundQuad(bounds.get(), BACKGROUND_COLOR) : null;
	}

	/** @return a rectangle of the given colour under <code>bounds</code>, at its lowest z, or null if the bounds are empty */
	public static DisplayGeom createBackgroundQuad(AABox bounds, Color color)
	{
		if (!bounds.isValid())
			return null;
		Point3d min = bounds.getMin(), max = bounds.getMax();
		Point3d[] corners = { new Point3d(min.x, min.y, min.z), new Point3d(max.x, min.y, min.z),
				new Point3d(max.x, max.y, min.z), new Point3d(min.x, max.y, min.z) };
		Mesh quad = new Mesh(corners, new int[] { 0, 1, 2, 3 }, Mesh.TYPE_QUADS);
		return new DisplayGeom(GeomNodeUtil.newNode(quad), new IPrimProps.Face(color, null, 0));
	}

	/** Forgets the file read for the wizard. */
	public static void cleanup(IPropertySet options)
	{
		options.remove(SESSION);
		options.remove(READ_ERROR);
	}

	private static Unit getSrcUnit(IPropertySet options)
	{
		if (options.isDefined(SRC_UNIT))
			return options.get(SRC_UNIT);
		IUnitSrc shown = options.get(LENGTH_UNIT_SRC);
		for (Unit u : SRC_UNITS)
		{
			if (shown != null && u.equals(shown.getUnit()))
				return u;
		}
		return SI.METER;
	}

	/** The first card: the file, its length unit, the offset and the background rectangle. */
	private static class ImportCard extends AWizardCard<IPropertySet>
	{
		private static final long serialVersionUID = 5089133018405231712L;

		private final AWizardCard<IPropertySet> d_next;
		private final boolean d_readable;
		private final guiComboBox<Unit> d_srcUnit = new guiComboBox<>(SRC_UNITS);
		private final guiUnitDoubleField[] d_offset = new guiUnitDoubleField[3];
		private final guiCheckBox d_background = new guiCheckBox(intl("Add a background rectangle under the geometry"));

		ImportCard(IPropertySet options, AWizardCard<IPropertySet> next)
		{
			super(intl("CAD Import"));
			d_next = next;
			setLayout(new MigLayout("insets 12, gap 6", "[][grow]"));
			IGeomImportSession session = options.get(SESSION);
			d_readable = session != null;
			String fileName = options.get(FILE).getName();
			if (!d_readable)
			{
				guiLabel err = new guiLabel(String.format(intl("Could not read %s: %s"), fileName,
						options.get(READ_ERROR).getMessage()));
				err.setForeground(Color.RED);
				add(err, "span, wrap");
				return;
			}
			add(new guiLabel(intl("File:")));
			add(new guiLabel(String.format(intl("%s (%s, %d faces)"), fileName, session.getFormat(),
					session.getNumFaces())), "wrap");
			add(new guiLabel(intl("Length unit of the file:")));
			add(d_srcUnit, "wrap");
			Unit shown = options.get(LENGTH_UNIT_SRC) != null ? options.get(LENGTH_UNIT_SRC).getUnit() : SI.METER;
			add(new guiLabel(intl("Offset:")));
			String[] axes = { "X", "Y", "Z" };
			for (int m = 0; m < 3; m++)
			{
				d_offset[m] = new guiUnitDoubleField(shown);
				d_offset[m].setColumns(8);
				add(new guiLabel(axes[m]), m == 0 ? "split 6" : "gap unrel");
				add(d_offset[m], m == 2 ? "wrap" : "");
			}
			add(d_background, "span, wrap");
		}

		@Override
		public void initFrom(IPropertySet data)
		{
			if (!d_readable)
				return;
			d_srcUnit.setSelectedItem(getSrcUnit(data));
			UnitPoint3D offset = data.get(DEF_OFFSET);
			UnitDouble[] xyz = offset == null ? null : new UnitDouble[] { offset.xu(), offset.yu(), offset.zu() };
			for (int m = 0; m < 3; m++)
				d_offset[m].setValue(xyz == null ? new UnitDouble(0, d_offset[m].getDisplayUnit()) : xyz[m]);
			d_background.setSelected(data.get(BACKGROUND));
		}

		@Override
		public void saveTo(IPropertySet data)
		{
			if (!d_readable)
				return;
			data.set(SRC_UNIT, (Unit) d_srcUnit.getSelectedItem());
			data.set(DEF_OFFSET, new UnitPoint3D(d_offset[0].getValue(), d_offset[1].getValue(),
					d_offset[2].getValue()));
			data.set(BACKGROUND, d_background.isSelected());
		}

		@Override
		public boolean isActionEnabled(IPropertySet data, int action)
		{
			return action == CANCEL || (d_readable && (action == BACK || action == NEXT));
		}

		@Override
		public AWizardCard<?> getNext()
		{
			return d_next;
		}
	}

	/** The last card: the file's materials and the reader's warnings. */
	private static class ContentsCard extends AWizardCard<IPropertySet>
	{
		private static final long serialVersionUID = -2293380779150361785L;

		ContentsCard(IPropertySet options)
		{
			super(intl("Materials and Warnings"));
			setLayout(new MigLayout("insets 12, gap 6, flowy, fill"));
			IGeomImportSession session = options.get(SESSION);
			if (session == null)
				return;
			Map<String, MatAttrs> mats = session.getMaterials();
			add(new guiLabel(String.format(intl("Materials (%d):"), mats.size())));
			JList<String> matList = new JList<>(mats.keySet().toArray(new String[0]));
			matList.setCellRenderer(new DefaultListCellRenderer()
			{
				private static final long serialVersionUID = 4424800412155104547L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index,
						boolean selected, boolean focus)
				{
					super.getListCellRendererComponent(list, value, index, selected, focus);
					setIcon(new ColorIcon(mats.get(value).getDiffuseColorWithOpacity()));
					return this;
				}
			});
			add(list(matList), "grow");
			List<String> warnings = session.getWarnings();
			add(new guiLabel(String.format(intl("Warnings (%d):"), warnings.size())));
			add(list(new JList<>(warnings.toArray(new String[0]))), "grow");
		}

		private static JScrollPane list(JList<String> list)
		{
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setVisibleRowCount(6);
			return new JScrollPane(list);
		}

		@Override
		public void initFrom(IPropertySet data)
		{
		}

		@Override
		public void saveTo(IPropertySet data)
		{
		}

		@Override
		public boolean isActionEnabled(IPropertySet data, int action)
		{
			return action == CANCEL || action == BACK || action == FINISH;
		}

		@Override
		public AWizardCard<?> getNext()
		{
			return null;
		}
	}
}
