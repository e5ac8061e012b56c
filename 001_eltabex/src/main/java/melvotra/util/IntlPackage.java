package melvotra.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Translated texts from a resource bundle, looked up by their English text; a missing bundle or key yields the key. */
public class IntlPackage {
	private final String d_bundleName;
	private ResourceBundle d_bundle;
	private boolean d_loaded;

	public IntlPackage(String bundleName) {
		d_bundleName = bundleName;
	}

	public String getText(String key) {
		final ResourceBundle bundle = getBundle();
		return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : key;
	}

	private synchronized ResourceBundle getBundle() {
		if(!d_loaded) {
			d_loaded = true;
			try {
				d_bundle = ResourceBundle.getBundle(d_bundleName);
			} catch(MissingResourceException e) {
				d_bundle = null;
			}
		}
		return d_bundle;
	}
}
