/*
 * Starts the program on the Swing event thread and shows a main frame, normally from a new
 * EvdatorApp. When the iresults system property is set, it instead uses a test application loaded
 * by reflection and then calls its connect method.
 */
package evdator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

public class Run {
    
    private static final boolean DEBUG_RESULTS = System.getProperty( "iresults" ) != null;

	public static void main( final String[] args ) {
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
			    if ( DEBUG_RESULTS ) {
			        // Load the results test application by reflection
			        try {
			            Class<?> clazz = Class.forName( "evdator.MerlinAppResultsTest" );
			            
			            Constructor<?> constructor = clazz.getConstructor( String[].class );
			            
			            // The args array is wrapped in an Object array so the varargs newInstance
			            // passes it as the single String[] parameter instead of spreading its
			            // elements.
			            EvdatorApp app = (EvdatorApp)constructor.newInstance( new Object[] { args } );
			            
			            app.getMainFrame().setVisible( true );
			            
			            Method connectMethod = clazz.getMethod( "connect" );
			            connectMethod.invoke( app );
			        } catch ( Exception e ) {
			            e.printStackTrace();
			        }
			    } else {
			        EvdatorApp app = new EvdatorApp( args, false );
			        app.getMainFrame().setVisible( true );
			    }
			}
		});
	}
}
