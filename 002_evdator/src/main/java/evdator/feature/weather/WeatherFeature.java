package evdator.feature.weather;

import java.util.Arrays;

import melvotra.util.TypedProp;

import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.feature.Feature;
import evdator.feature.comps.BasicHotkey;
import evdator.feature.comps.DefaultFlatDataModel;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.feature.comps.ScenarioParameterSrcProps;

/**
 * Evdator feature for editing wind and weather related data.
 */
public class WeatherFeature {

	/**
	 * Key for the weather properties in the component data store. The data model built here and
	 * EditWeatherAction both look the properties up with it.
	 */
	public static final String GUID = "Weather.data";

	/**
	 * Creates a new instance of this feature.
	 *
	 * @return the weather feature
	 */
	public static Feature create() {

		// data model for our custom data stored in the evdator datamodel's component data store
		final DefaultFlatDataModel dataModel = new DefaultFlatDataModel(GUID, WeatherProps.class);

		// this writes our data to the contam prj file for the simulation
		final PrjDataWriterWeatherComp dataWriter = new PrjDataWriterWeatherComp(dataModel);

		// add an entry under the "model" menu for the editor UIHook
		IAppMenuItem menuItem = (root -> {
			// Places the editor entry at position 10 within the "model" menu node.
			root.getNode("model").add(10, EditWeatherAction.UI_HOOK.getMenuItem());
		});

		// add hotkey for editor UIHook
		BasicHotkey<UIHook> hotkey = new BasicHotkey<>("editWeather", ShortcutInfo.Category.MODEL, EditWeatherAction.UI_HOOK, false);

		// create the definitions for the scenario parameter sources
		IScenarioParameterSrc scenariosComp = new ScenarioParameterSrcProps(dataModel, Arrays.asList(new TypedProp[] {
			WeatherProps.ambientTemp,
			WeatherProps.windDirection
		}));

		// create our "feature" object
		return new Feature(
			menuItem,
			hotkey,
			dataModel,
			dataWriter,
			scenariosComp
		);
	}

}
