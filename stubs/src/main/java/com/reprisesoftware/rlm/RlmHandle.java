/*
 * Stand-in for the RLM licence client (com.reprisesoftware.rlm), a proprietary library that cannot be had
 * here. This client ALWAYS refuses: whatever licence folder, licence file, server, key or date it is given,
 * a checkout fails with the plain "no licence" status. It grants nothing, so the licence check stays in
 * force. It does report this computer's host IDs, which need no licence.
 */
package com.reprisesoftware.rlm;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/** A connection of the licence client to one licence location: a licence folder or a "port@host" server. */
public class RlmHandle
{
	/** Host ID types. */
	public static final int HOSTID_ETHER = 1;
	public static final int HOSTID_HOSTNAME = 2;
	public static final int HOSTID_USER = 3;

	private final String d_location;

	/**
	 * @param location the licence folder or "port@host" of a licence server
	 * @param isvKey the key that identifies the product's maker to the client
	 */
	public RlmHandle(String location, String isvKey)
	{
		d_location = location;
	}

	/**
	 * Checks out <code>count</code> licences of a product.
	 * @throws RlmException always: this client grants no licence
	 */
	public RlmLicense checkout(String product, String version, int count) throws RlmException
	{
		throw new RlmException(RlmException.NO_LICENSE,
				String.format("No license for %s %s at %s (status %d)", product, version, d_location,
						RlmException.NO_LICENSE));
	}

	/** @return true if a checkout waits in the server's queue; this client never queues */
	public boolean isQueued()
	{
		return false;
	}

	/** @return this computer's host IDs of the given type (ethernet addresses, host name or user name) */
	public static List<String> getHostIDs(int type)
	{
		switch (type)
		{
			case HOSTID_ETHER:
				List<String> ids = new ArrayList<>();
				try
				{
					for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
					{
						byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
						if (mac != null && mac.length == 6)
							ids.add(HexFormat.of().formatHex(mac));
					}
				}
				catch (SocketException e)
				{
					e.printStackTrace();
				}
				return ids;
			case HOSTID_HOSTNAME:
				try
				{
					return List.of(InetAddress.getLocalHost().getHostName());
				}
				catch (UnknownHostException e)
				{
					return List.of();
				}
			case HOSTID_USER:
				return List.of(System.getProperty("user.name"));
			default:
				throw new IllegalArgumentException("Unknown host ID type: " + type);
		}
	}
}
