package melvotra.util;

import static melvotra.Intl.intl;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Online activation: sends an activation key and this computer's host IDs to the activation service,
 * which answers with a licence file's text.
 * <p>
 * The service's address is the setting {@link #URL_PROPERTY} (a system property); there is no default.
 * The request is a form POST of <code>key</code>, <code>hostid</code> and <code>eth0</code>; the answer's
 * first line is a status (0 for success), the rest the licence, or the reason of a refusal.
 */
public class OnlineLicenseReq
{
	/** The system property that holds the activation service's address. */
	public static final String URL_PROPERTY = "melvotra.activation.url";

	/** The answer of the activation service. */
	public static class Response
	{
		/** 0 on success; -10: no connection; -1: the request failed; other: the service's refusal */
		public int err = 0;
		/** the licence text on success, otherwise the reason of the failure */
		public String license = null;

		public boolean isError()
		{
			return err != 0;
		}

		public String getLicenseString()
		{
			return license;
		}

		public String getErrorString()
		{
			if (err == -10)
				return intl("Could not connect to the activation server.");
			String msg = String.format(intl("Activation failed (error %d)."), err);
			return license == null || license.isEmpty() ? msg : msg + "\n" + license;
		}
	}

	/**
	 * Asks the activation service for a licence.
	 * @param key the activation key
	 * @param hostId this computer's host ID
	 * @param eth0 this computer's ethernet address
	 * @throws IOException if no service address is set, or the service cannot be reached
	 */
	public static Response getAuth(String key, String hostId, String eth0) throws IOException
	{
		String url = System.getProperty(URL_PROPERTY);
		if (url == null || url.isBlank())
			throw new IOException(String.format(intl("No online activation address is set (%s)."), URL_PROPERTY));
		String form = "key=" + enc(key) + "&hostid=" + enc(hostId) + "&eth0=" + enc(eth0);
		HttpRequest req = HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form))
				.build();
		HttpResponse<String> answer;
		try
		{
			answer = HttpClient.newBuilder().proxy(ProxySelector.getDefault()).build()
					.send(req, HttpResponse.BodyHandlers.ofString());
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		if (answer.statusCode() != 200)
			throw new IOException("HTTP " + answer.statusCode());
		String[] parts = answer.body().split("\\R", 2);
		Response resp = new Response();
		try
		{
			resp.err = Integer.parseInt(parts[0].trim());
		}
		catch (NumberFormatException e)
		{
			throw new IOException("Unexpected answer: " + parts[0]);
		}
		resp.license = parts.length > 1 ? parts[1] : "";
		return resp;
	}

	private static String enc(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
