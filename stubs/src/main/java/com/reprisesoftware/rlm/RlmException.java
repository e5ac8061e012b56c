/*
 * Stand-in for the RLM licence client (com.reprisesoftware.rlm), a proprietary library that cannot be had
 * here. The error the client reports when it does not grant a licence, with its status.
 */
package com.reprisesoftware.rlm;

public class RlmException extends Exception
{
	private static final long serialVersionUID = 4622083531412958167L;

	/** The status of a refused checkout: no licence for the product. */
	public static final int NO_LICENSE = -1;

	private final int d_status;

	public RlmException(int status, String msg)
	{
		super(msg);
		d_status = status;
	}

	public int getStatus()
	{
		return d_status;
	}
}
