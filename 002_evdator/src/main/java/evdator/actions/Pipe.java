package evdator.actions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Observable;

/**
 * Routes input stream to output stream.
 * 
 */
public class Pipe extends Observable implements Runnable {
	private final InputStream d_is;
	private final OutputStream d_out;
	private final boolean d_lineFlush;
	
	public Pipe(InputStream readFrom, OutputStream writeTo) {
		this(readFrom, writeTo, true);
	}
	
	public Pipe(InputStream readFrom, OutputStream writeTo, boolean lineFlush) {
		d_is = readFrom;
		d_out = writeTo;
		d_lineFlush = lineFlush;
	}
	
	/**
	 * If this method returns true, then the line is sent to both this' observers
	 * and the output stream.
	 * 
	 * The base class version always returns true.
	 */
	protected boolean accept(String s) { return true; }

	@Override
	public void run() {
		// Reader and writer both use the platform default charset.
		BufferedReader read = new BufferedReader(new InputStreamReader(d_is));
		PrintWriter write = new PrintWriter(d_out);
		String line = null;
		try {
			while( (line = read.readLine()) != null ) {
				// Lines rejected by accept() are dropped completely: not passed to observers and
				// not written.
				if( accept(line) ) {
					// notifyObservers calls observers only after setChanged.
					this.setChanged();
					this.notifyObservers(line);
					write.println(line);
					if( d_lineFlush ) write.flush();
				}
			}
			// Without per-line flushing, output is flushed once when the input ends.
			if( !d_lineFlush ) write.flush();
		} catch (IOException e) {
		}
	}
}
