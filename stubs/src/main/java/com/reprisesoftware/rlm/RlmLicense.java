/*
 * Stand-in for the RLM licence client (com.reprisesoftware.rlm), a proprietary library that cannot be had
 * here. A licence the client has granted. The stand-in client never grants one (see RlmHandle), so no
 * instance of this type ever exists.
 */
package com.reprisesoftware.rlm;

public interface RlmLicense
{
	String getProduct();

	String getVersion();

	/** @return the date the licence was issued */
	String getIssued();

	/** @return the expiration date, or "permanent" */
	String getExpiration();

	/** @return the days until the licence expires, 0 for a permanent licence */
	int getDaysRemaining();

	/** @return the contract (activation key) the licence was issued under */
	String getContract();

	/** @return the "port@host" of the licence server of a floating licence, "" for a node-locked one */
	String getServer();

	String getHostID();

	int getCount();

	/** @return true if this floating licence is roamed to this computer */
	boolean isRoaming();

	/** Returns the licence to the client (or its server). */
	void checkin();
}
