package melvotra.scene3d.gui;

import java.awt.Component;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.SurfaceProps;
import melvotra.util.IPropertySet;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/**
 * The rendering preferences: buffered drawing, shaders, edge smoothing samples and texture filtering, with
 * default, best-quality and compatible sets, their editor, and the warning about weak graphics adapters.
 */
public class RenderPrefs
{
	public static final TypedProp<Boolean> PREF_USEVERTEXBUFFERS = new TypedProp<>("render.useVertexBuffers", true);
	public static final TypedProp<Boolean> PREF_SCENESHADERS = new TypedProp<>("render.sceneShaders", true);
	public static final TypedProp<Integer> PREF_MULTISAMPLES = new TypedProp<>("render.multisamples", 4);
	public static final TypedProp<Double> PREF_ANISOTROPIC_FILTERING = new TypedProp<>("render.anisotropicFiltering", 4.0);
	public static final TypedProp<Boolean> INTEL_WARNING_SHOWN = new TypedProp<>("render.intelWarningShown", false);
	public static final TypedProp<Boolean> INTEL_SAFE_MODE = new TypedProp<>("render.intelSafeMode", false);

	private static final Integer[] SAMPLES = {0, 2, 4, 8};
	private static final Double[] FILTERING = {1.0, 2.0, 4.0, 8.0, 16.0};

	private RenderPrefs()
	{
	}

	/** @return the surface properties the preferences give */
	public static SurfaceProps getDefaultSurfaceProps(TeciProps prefs)
	{
		return new SurfaceProps(prefs.get(PREF_MULTISAMPLES));
	}

	/**
	 * Applies the preferences to surfaces (edge smoothing) and scenes (buffered drawing). Shaders and texture
	 * filtering change nothing in the Java2D rendering, so the render options take nothing from them.
	 */
	public static void applyPrefs(TeciProps prefs, Stream<? extends IRenderSurface> surfaces, Stream<? extends ModelScene> scenes,
			Stream<? extends ISceneRenderOptions> options)
	{
		SurfaceProps props = getDefaultSurfaceProps(prefs);
		surfaces.forEach(s -> s.setSurfaceProps(props));
		boolean immediate = !prefs.get(PREF_USEVERTEXBUFFERS);
		scenes.forEach(s -> s.forceImmediate(immediate));
	}

	private static TeciProps prefs(boolean buffers, boolean shaders, int samples, double filtering)
	{
		TeciProps p = new TeciProps();
		p.set(PREF_USEVERTEXBUFFERS, buffers);
		p.set(PREF_SCENESHADERS, shaders);
		p.set(PREF_MULTISAMPLES, samples);
		p.set(PREF_ANISOTROPIC_FILTERING, filtering);
		return p;
	}

	/** @return the best-quality preferences */
	public static TeciProps getPreferredPrefs()
	{
		return prefs(true, true, 8, 16);
	}

	/** @return the preferences any device can render with */
	public static TeciProps getCompatibilityPrefs()
	{
		return prefs(false, false, 0, 1);
	}

	/** @return the preferences for the surface's device, completed by the application's own defaults */
	public static TeciProps getDefaultPrefs(RenderComponent surface, BiConsumer<TeciProps, IRenderSurface.SurfPrefs> local)
	{
		boolean weak = surface.getAdapter() == IRenderSurface.Adapter.INTEL;
		TeciProps p = weak ? prefs(true, false, 2, 4) : prefs(true, true, 4, PREF_ANISOTROPIC_FILTERING.defVal);
		local.accept(p, new IRenderSurface.SurfPrefs(p.get(PREF_SCENESHADERS)));
		return p;
	}

	/**
	 * Sets the device defaults into prefs when forced or when prefs has no rendering preferences yet.
	 * @return true if prefs changed
	 */
	public static boolean detectVideoAdapter(TeciProps prefs, boolean safeMode, RenderComponent surface, boolean force,
			BiConsumer<TeciProps, IRenderSurface.SurfPrefs> local)
	{
		if (safeMode || !force && prefs.isDefined(PREF_USEVERTEXBUFFERS) && prefs.isDefined(PREF_SCENESHADERS))
			return false;
		prefs.putAll(getDefaultPrefs(surface, local));
		return true;
	}

	/** Puts the compatible preferences into the preferences of a safe-mode run. */
	public static void loadSafeModeProps(TeciProps prefs)
	{
		prefs.putAll(getCompatibilityPrefs());
	}

	/**
	 * Warns about an Intel adapter once the user has not asked not to be warned again.
	 * @param setRemember gets whether the user asked not to be warned again
	 */
	public static void showIntelWarning(Component parent, String appName, Supplier<IRenderSurface.OpenGLInfo> info,
			Consumer<Boolean> setRemember, boolean safeMode)
	{
		IRenderSurface.OpenGLInfo gl = info.get();
		JCheckBox remember = new JCheckBox(melvotra.Intl.intl("Do not show this again"));
		String msg = String.format(melvotra.Intl.intl("%s found the graphics adapter %s (%s).%nIntegrated adapters may render "
				+ "large models slowly or wrongly.%s"), appName, gl.renderer, gl.vendor,
				safeMode ? melvotra.Intl.intl(" Compatible rendering settings are in use.") : "");
		JOptionPane.showMessageDialog(parent, new Object[] {msg, remember}, appName, JOptionPane.WARNING_MESSAGE);
		setRemember.accept(remember.isSelected());
	}

	/** Warns about an Intel adapter, remembering in prefs that the warning was shown. */
	public static void showIntelWarning(String appName, RenderComponent surface, TeciProps prefs)
	{
		surface.addResourceInitListener(rc -> {
			if (rc.getAdapter() != IRenderSurface.Adapter.INTEL || prefs.get(INTEL_WARNING_SHOWN))
				return;
			showIntelWarning(rc, appName, rc::getOpenGLInfo, remember -> prefs.set(INTEL_WARNING_SHOWN, remember),
					prefs.get(INTEL_SAFE_MODE));
		});
	}

	/** @return buttons loading the default, best-quality and compatible preferences into the editor */
	public static guiPanel getRenderPrefsBtns(Supplier<IPropertySet> defaults, Supplier<IPropertySet> preferred,
			Supplier<IPropertySet> compatible, Consumer<IPropertySet> load)
	{
		guiPanel pnl = new guiPanel();
		JButton def = new JButton(melvotra.Intl.intl("Defaults")), best = new JButton(melvotra.Intl.intl("Best Quality")),
				compat = new JButton(melvotra.Intl.intl("Compatibility"));
		def.addActionListener(e -> load.accept(defaults.get()));
		best.addActionListener(e -> load.accept(preferred.get()));
		compat.addActionListener(e -> load.accept(compatible.get()));
		GridBagHelper gb = new GridBagHelper(pnl);
		gb.addRow(def, best, compat);
		gb.finalizeRows();
		return pnl;
	}

	/** The editor of the rendering preferences. */
	public static class PrefsUI
	{
		private final guiCheckBox d_buffers = new guiCheckBox(melvotra.Intl.intl("Use vertex buffers"));
		private final guiCheckBox d_shaders = new guiCheckBox(melvotra.Intl.intl("Use shaders"));
		private final guiComboBox<Integer> d_samples = new guiComboBox<>(SAMPLES);
		private final guiComboBox<Double> d_filtering = new guiComboBox<>(FILTERING);
		private final guiLabel d_restart;
		private final String d_appName;

		public PrefsUI(String appName)
		{
			d_appName = appName;
			d_restart = new guiLabel(" ");
			Runnable changed = () -> d_restart.setText(String.format(melvotra.Intl.intl("Restart %s for the changes to take effect."), d_appName));
			d_buffers.addActionListener(e -> changed.run());
			d_shaders.addActionListener(e -> changed.run());
			d_samples.addActionListener(e -> changed.run());
			d_filtering.addActionListener(e -> changed.run());
		}

		public void addTo(GridBagHelper gb)
		{
			gb.addRow(d_buffers, 0);
			gb.addRow(d_shaders, 0);
			gb.addRow(new guiLabel(melvotra.Intl.intl("Edge smoothing samples:")), d_samples, 0);
			gb.addRow(new guiLabel(melvotra.Intl.intl("Texture filtering:")), d_filtering, 0);
			gb.addRow(d_restart, 0);
		}

		/**
		 * @param onlyIfDefined leave the controls of undefined preferences as they are
		 * @param clearRestart clear the restart notice
		 */
		public void loadData(IPropertySet props, boolean onlyIfDefined, boolean clearRestart)
		{
			if (!onlyIfDefined || props.isDefined(PREF_USEVERTEXBUFFERS))
				d_buffers.setSelected(props.get(PREF_USEVERTEXBUFFERS));
			if (!onlyIfDefined || props.isDefined(PREF_SCENESHADERS))
				d_shaders.setSelected(props.get(PREF_SCENESHADERS));
			if (!onlyIfDefined || props.isDefined(PREF_MULTISAMPLES))
				d_samples.setSelectedItem(props.get(PREF_MULTISAMPLES));
			if (!onlyIfDefined || props.isDefined(PREF_ANISOTROPIC_FILTERING))
				d_filtering.setSelectedItem(props.get(PREF_ANISOTROPIC_FILTERING));
			if (clearRestart)
				d_restart.setText(" ");
		}

		public void saveData(TeciProps prefs)
		{
			prefs.set(PREF_USEVERTEXBUFFERS, d_buffers.isSelected());
			prefs.set(PREF_SCENESHADERS, d_shaders.isSelected());
			prefs.set(PREF_MULTISAMPLES, (Integer)d_samples.getSelectedItem());
			prefs.set(PREF_ANISOTROPIC_FILTERING, (Double)d_filtering.getSelectedItem());
		}

		/** The choices hold valid values only. */
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			return d_samples.getSelectedItem() != null && d_filtering.getSelectedItem() != null;
		}
	}
}
