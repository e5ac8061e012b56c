/*
 * Looks up localized text by key in evdator.MerlinIntl; intlf fills the fetched text with args via
 * String.format.
 */
package evdator;

import melvotra.util.IntlPackage;

public class Intl {
    private static final IntlPackage localBndl = new IntlPackage( "evdator.MerlinIntl" );
    
    public static String intl( String key ) {
        return localBndl.getText( key );
    }
    
    public static String intlf( String key, Object... args ) {
        return String.format( localBndl.getText( key ), args );
    }
}
