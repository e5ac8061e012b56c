package pyroloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javax.swing.JFrame;

import melvotra.Intl;

/**
 * Loads FDS input files and EltaBex projects with the EltaBex of a jar. The jar is loaded in a class loader
 * of its own (over this one, so that pyroloader and melvotra classes are shared) and provides an
 * {@link IEntryPoint} as a service: {@code META-INF/services/pyroloader.PyroLoader$IEntryPoint} names the class.
 */
public class PyroLoader
{
	/** The loading side that an EltaBex jar provides. */
	public interface IEntryPoint
	{
		/**
		 * @return the model of an FDS input file
		 * @throws java.util.concurrent.CancellationException when the user cancels
		 */
		IPyroDataStore loadFDS(JFrame parent, String fn, PyroLoadOptions options) throws Exception;

		/**
		 * @return the model of an EltaBex project (.psm)
		 * @throws java.util.concurrent.CancellationException when the user cancels
		 */
		IPyroDataStore loadEltaBex(JFrame parent, String fn, PyroLoadOptions options) throws Exception;
	}

	private static final Map<File, PyroLoader> s_loaders = new HashMap<>();

	private final File d_jar;
	private IEntryPoint d_entry;

	private PyroLoader(File jar)
	{
		d_jar = jar;
	}

	/** @return the loader of the jar, one per jar; the jar is opened when first used */
	public static synchronized PyroLoader get(String jarPath)
	{
		return s_loaders.computeIfAbsent(new File(jarPath).getAbsoluteFile(), PyroLoader::new);
	}

	/** Opens the jar and finds its entry point; throws if the jar is missing or provides none. */
	public void validate() throws IOException
	{
		getEntryPoint();
	}

	/** @return the model of the FDS input file fn (.fds, .data) */
	public IPyroDataStore loadFDS(JFrame parent, String fn, PyroLoadOptions options) throws Exception
	{
		return getEntryPoint().loadFDS(parent, fn, options);
	}

	/** @return the model of the EltaBex project fn (.psm) */
	public IPyroDataStore loadEltaBex(JFrame parent, String fn, PyroLoadOptions options) throws Exception
	{
		return getEntryPoint().loadEltaBex(parent, fn, options);
	}

	private synchronized IEntryPoint getEntryPoint() throws IOException
	{
		if (d_entry == null)
		{
			if (!d_jar.isFile())
				throw new FileNotFoundException(String.format(Intl.intl("The EltaBex loader %s was not found."), d_jar));
			URLClassLoader loader = new URLClassLoader(new URL[] { d_jar.toURI().toURL() },
				PyroLoader.class.getClassLoader());
			try
			{
				d_entry = ServiceLoader.load(IEntryPoint.class, loader).findFirst().orElseThrow();
			}
			catch (ServiceConfigurationError | NoSuchElementException e)
			{
				loader.close();
				throw new IOException(String.format(Intl.intl("%s provides no valid EltaBex loader."), d_jar), e);
			}
		}
		return d_entry;
	}
}
