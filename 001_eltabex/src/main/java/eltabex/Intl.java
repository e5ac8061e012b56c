package eltabex;

import melvotra.util.IntlPackage;

/** The translated texts of EltaBex. */
public class Intl
{
	private static final IntlPackage s_bundle = new IntlPackage("eltabex.EltaBexIntl");

	private Intl()
	{
	}

	/** The translation of the English text, or the text itself if there is none. */
	public static String intl(String key)
	{
		return s_bundle.getText(key);
	}
}
