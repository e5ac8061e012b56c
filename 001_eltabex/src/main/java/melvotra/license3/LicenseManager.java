package melvotra.license3;

import static melvotra.Intl.intl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/**
 * Checks out the product's licence through the RLM licence client, from a licence folder or a floating
 * licence server ("port@host"). The product may be used only while {@link #isAuthorized()}.
 * <p>
 * Thread-safe: the activation dialog restarts the manager on a worker thread.
 */
public class LicenseManager
{
	private final String d_product;
	private final String d_isvKey;
	private final String d_version;
	private final Collection<String> d_features;

	private RlmHandle d_handle = null;
	private String d_location = null;
	private RlmLicense d_license = null;
	private final List<RlmLicense> d_featureLicenses = new ArrayList<>();
	private String d_lastError = "";

	/**
	 * @param product the product name licences are issued for
	 * @param isvKey the key that identifies the maker to the licence client
	 * @param version the product's licence version
	 * @param features optional features checked out beside the product when it is licensed
	 */
	public LicenseManager(String product, String isvKey, String version, Collection<String> features)
	{
		d_product = product;
		d_isvKey = isvKey;
		d_version = version;
		d_features = new ArrayList<>(features);
	}

	/**
	 * Starts the manager on a licence location and checks out the product's licence (and the features).
	 * @param location a licence folder or the "port@host" of a licence server
	 */
	public synchronized void startLM(String location)
	{
		closeLM();
		d_location = location;
		d_handle = new RlmHandle(location, d_isvKey);
		try
		{
			d_license = d_handle.checkout(d_product, d_version, 1);
			d_lastError = "";
		}
		catch (RlmException e)
		{
			d_lastError = e.getMessage();
			return;
		}
		for (String feature : d_features)
		{
			try
			{
				d_featureLicenses.add(d_handle.checkout(feature, d_version, 1));
			}
			catch (RlmException e)
			{
				d_lastError = e.getMessage();
			}
		}
	}

	/**
	 * Starts the manager on the licence location the preferences choose (see
	 * {@link ActivationDlg#PROP_LOCATION}): the server of <code>srvPref</code>, otherwise the folder of
	 * <code>dirPref</code>.
	 * @return true if the product is then licensed
	 */
	public boolean startFromPrefs(TeciProps prefs, TypedProp<String> dirPref, TypedProp<String> srvPref)
	{
		boolean server = ActivationDlg.LOCATION_SERVER.equals(prefs.get(ActivationDlg.PROP_LOCATION));
		startLM(prefs.get(server ? srvPref : dirPref));
		return isAuthorized();
	}

	/** Returns the checked out licences and stops the manager. */
	public synchronized void closeLM()
	{
		for (RlmLicense lic : d_featureLicenses)
			lic.checkin();
		d_featureLicenses.clear();
		if (d_license != null)
			d_license.checkin();
		d_license = null;
		d_handle = null;
	}

	public synchronized boolean isAuthorized()
	{
		return d_license != null;
	}

	/** @return true if the checkout waits in a licence server's queue */
	public synchronized boolean inQueue()
	{
		return d_license == null && d_handle != null && d_handle.isQueued();
	}

	public synchronized boolean isRoaming()
	{
		return d_license != null && d_license.isRoaming();
	}

	/** @return the product's licence, or null when it is not licensed */
	public synchronized RlmLicense getProductLicense()
	{
		return d_license;
	}

	/** @return the days until the licence expires, 0 when it does not expire */
	public synchronized int getDaysRemaining()
	{
		return d_license == null ? 0 : d_license.getDaysRemaining();
	}

	/** @return the error of the last checkout, "" if it succeeded */
	public synchronized String getLastError()
	{
		return d_lastError;
	}

	/** @return the folder or server the manager was started on, null when not started */
	public synchronized String getLicenseLocation()
	{
		return d_location;
	}

	/**
	 * @return the licence status in words: the kind of licence ("Floating" or "Node-locked"), its product,
	 * expiration and features, or why there is none
	 */
	public synchronized String getDescription()
	{
		if (d_handle == null)
			return intl("License manager not started.");
		if (d_license == null)
			return intl("Not licensed.") + "\n" + d_lastError;
		String kind = d_license.getServer().isEmpty() ? intl("Node-locked") : intl("Floating");
		StringBuilder sb = new StringBuilder(String.format(intl("%s license: %s %s, expires %s"), kind,
				d_license.getProduct(), d_license.getVersion(), d_license.getExpiration()));
		for (RlmLicense lic : d_featureLicenses)
			sb.append('\n').append(String.format(intl("Feature: %s"), lic.getProduct()));
		return sb.toString();
	}

	/** @return this computer's first host ID of a type of {@link RlmHandle} ("" if it has none) */
	public String getHostID(int type)
	{
		List<String> ids = RlmHandle.getHostIDs(type);
		return ids.isEmpty() ? "" : ids.get(0);
	}

	/** @return this computer's host IDs, one type a line, for the user to send to the licence issuer */
	public String getHostIDs()
	{
		return String.format(intl("Host name: %s\nUser: %s\nEthernet: %s"),
				getHostID(RlmHandle.HOSTID_HOSTNAME), getHostID(RlmHandle.HOSTID_USER),
				String.join(" ", getAllEth0()));
	}

	/** @return the ethernet addresses of this computer */
	public List<String> getAllEth0()
	{
		return RlmHandle.getHostIDs(RlmHandle.HOSTID_ETHER);
	}

	/** @return the first ethernet address of this computer, or <code>def</code> if it has none */
	public String getEth0(String def)
	{
		List<String> ids = getAllEth0();
		return ids.isEmpty() ? def : ids.get(0);
	}
}
