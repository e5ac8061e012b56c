package eltabex.gui.actions;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.gui.CloudFDSDlg;
import eltabex.gui.CloudFDSJobsDlg.CloudFDSJob;

/**
 * Runs FDS in the cloud: submits an FDS input with the run parameters to the provider's service, lists the
 * jobs of the API key with their status, and finds the files of a job's results to download. The service's
 * address is the setting <tt>eltabex.cloudfds.uri</tt> (a system property); the API key is the preference
 * {@link PyroPrefs#FDSFEA_ApiKey}.
 */
public final class CloudFDSUtil
{
	/** The cloud services FDS can run on. */
	public enum CLOUD_PROVIDERS
	{
		CFD_FEA(Intl.intl("CFD FEA Service"), System.getProperty("eltabex.cloudfds.uri", "http://localhost:18476"));

		/** The address of the service, without a trailing slash. */
		public final String URI;
		private final String d_name;

		CLOUD_PROVIDERS(String name, String uri)
		{
			d_name = name;
			URI = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
		}

		@Override
		public String toString()
		{
			return d_name;
		}
	}

	/** The states of a cloud job. */
	public enum FDS_FEA_STATUS
	{
		QUEUED, RUNNING, COMPLETED, STOPPED, FAILED
	}

	private static final HttpClient s_client = HttpClient.newHttpClient();

	private CloudFDSUtil()
	{
	}

	/**
	 * Submits the FDS input to run with the parameters.
	 *
	 * @return the job created.
	 * @throws IOException if the service cannot be reached or refuses the job.
	 */
	public static CloudFDSJob submit(File fdsFile, CloudFDSDlg.CFD_FEA_Params params) throws IOException
	{
		String query = "name=" + enc(fdsFile.getName()) + "&version=" + enc(params.version.value) + "&cpus="
				+ params.numCores + "&memory=" + enc(params.ramOpts.value);
		HttpRequest request = HttpRequest.newBuilder(java.net.URI.create(params.uri + "/api/simulations?" + query))
				.header("Authorization", "Bearer " + params.apiKey).header("Content-Type", "text/plain; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(Files.readString(fdsFile.toPath(), StandardCharsets.UTF_8)))
				.build();
		return toJob(checked(send(request)));
	}

	/** The jobs of the API key, newest first. */
	public static ArrayList<CloudFDSJob> getJobs() throws IOException
	{
		JSONObject result = checked(get("/api/simulations"));
		ArrayList<CloudFDSJob> jobs = new ArrayList<>();
		for (Object job : (JSONArray) result.get("simulations"))
		{
			jobs.add(toJob((JSONObject) job));
		}
		return jobs;
	}

	/**
	 * The results of the job of the folder: its <tt>id</tt> and the <tt>files</tt> kept, or an <tt>error</tt>
	 * with a <tt>code</tt> and a <tt>message</tt>.
	 */
	public static JSONObject getSimulationResults(String folder) throws IOException
	{
		return get("/api/simulations/results?folder=" + enc(folder));
	}

	/** Where to download the results of the job: its <tt>url</tt>, the <tt>files</tt> and their <tt>size</tt>. */
	public static JSONObject getDownloadMetadata(long id) throws IOException
	{
		return checked(get("/api/downloads/" + id));
	}

	private static JSONObject get(String path) throws IOException
	{
		String apiKey = PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey);
		HttpRequest request = HttpRequest.newBuilder(java.net.URI.create(CLOUD_PROVIDERS.CFD_FEA.URI + path))
				.header("Authorization", "Bearer " + (apiKey != null ? apiKey : "")).GET().build();
		return send(request);
	}

	private static JSONObject send(HttpRequest request) throws IOException
	{
		try
		{
			HttpResponse<String> response = s_client.send(request, HttpResponse.BodyHandlers.ofString());
			return (JSONObject) new JSONParser().parse(response.body());
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		catch (ParseException | ClassCastException e)
		{
			throw new IOException(Intl.intl("The cloud service gave an answer that could not be read."), e);
		}
	}

	/** The answer, or an exception with the error it holds. */
	private static JSONObject checked(JSONObject result) throws IOException
	{
		JSONObject error = (JSONObject) result.get("error");
		if (error != null)
		{
			throw new IOException(error.get("code") + " - " + error.get("message"));
		}
		return result;
	}

	private static CloudFDSJob toJob(JSONObject job)
	{
		return new CloudFDSJob((String) job.get("folder"), (Long) job.get("id"),
				FDS_FEA_STATUS.valueOf((String) job.get("status")));
	}

	private static String enc(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
