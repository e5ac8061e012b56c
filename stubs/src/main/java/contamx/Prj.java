/*
 * Stand-in for the CONTAM solver programs (contamx3, simread), which no registry serves: this is their reader
 * of the CONTAM project (.prj) file, as evdator writes it (evdator.io.contamx.PrjWriter). See README.
 */
package contamx;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the solver stand-in simulates of a CONTAM project: its zones, paths, elements, weather, species, sources and times. */
final class Prj
{
	record Level(double refHt) {}
	record Species(String name, double molwt, double decay, double ccdef) {}
	record SourceElem(String species, String type, String name, double G, double D) {}
	record Source(int zone, int elem, int sched, double mult) {}
	record Element(String type, String name, double[] v) {}
	record Zone(int nr, int sched, int level, double relHt, double vol, double T0, String name) {}
	record FlowPath(int nr, int flags, int n, int m, int elem, int wind, int ahs, int level, double relHt, double mult,
		double wPset, double wPmod, double wazm, double fahs, String name) {}
	record Ahs(int zr, int zs, int pr, int ps, int px, String name) {}
	/** A day schedule: shape 0 keeps each value until the next point, 1 interpolates between points. */
	record DaySchedule(int shape, double[] t, double[] v) {}

	/** Thrown for a project the solver refuses; its message is the error shown. */
	static final class Refused extends Exception
	{
		private static final long serialVersionUID = 1L;

		Refused(String msg)
		{
			super(msg);
		}
	}

	/** The flow element types the solver models (PrjWriter writes their values). */
	static final String MODELLED = "plr_(orfc|leak[123]|stair|shaft)|srv_jwa";

	double Ta, Pb, Ws, Wd, north, grav, afrcnvg, afacnvg;
	int simAf, simMf, afmaxi, date0, start, duration, step, list;
	final List<Integer> contaminants = new ArrayList<>();
	final List<Species> species = new ArrayList<>();
	final List<Level> levels = new ArrayList<>();
	final List<DaySchedule> days = new ArrayList<>();
	final List<int[]> weeks = new ArrayList<>();
	final List<double[][]> windProfiles = new ArrayList<>();
	final List<SourceElem> sourceElems = new ArrayList<>();
	final List<Element> elements = new ArrayList<>();
	final List<Ahs> ahs = new ArrayList<>();
	final List<Zone> zones = new ArrayList<>();
	final Map<Integer, double[]> initial = new HashMap<>();
	final List<FlowPath> paths = new ArrayList<>();
	final List<Source> sources = new ArrayList<>();

	private final List<String> d_lines;
	private int d_at;

	/** Reads the project; a file that is no CONTAM project, or has what the stand-in does not simulate, is refused. */
	Prj(Path file) throws IOException, Refused
	{
		d_lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		if(d_lines.isEmpty() || !d_lines.get(0).startsWith("ContamW"))
			throw new Refused(file.getFileName() + " is not a CONTAM project file");
		try
		{
			read();
		}
		catch(RuntimeException e)
		{
			throw new Refused("cannot read " + file.getFileName() + " at line " + d_at + ": " + e);
		}
	}

	private void read() throws Refused
	{
		Map<String, String> v = header("rows");
		north = num(v.get("N"));
		v = header("Ta");
		Ta = num(v.get("Ta"));
		Pb = num(v.get("Pb"));
		Ws = num(v.get("Ws"));
		Wd = num(v.get("Wd"));
		v = header("sim_af");
		simAf = (int)num(v.get("sim_af"));
		afmaxi = (int)num(v.get("afmaxi"));
		afrcnvg = num(v.get("afrcnvg"));
		afacnvg = num(v.get("afacnvg"));
		simMf = (int)num(header("sim_mf").get("sim_mf"));
		v = header("date_st");
		date0 = day(v.get("date_0"));
		start = seconds(v.get("time_0"));
		duration = (day(v.get("date_1")) - date0) * 86400 + seconds(v.get("time_1")) - start;
		step = Math.max(1, seconds(v.get("t_step")));
		list = Math.max(step, seconds(v.get("t_list")));
		grav = num(header("dens").get("grav"));

		for(int n = count("contaminants:"); n > 0; n--)
			contaminants.add((int)num(row()[0]));
		for(int n = count("species:"); n > 0; n--)
		{
			String[] r = row();
			species.add(new Species(r[16], num(r[3]), num(r[6]), num(r[8])));
			next(); // description
		}
		for(int n = count("levels plus icon data:"); n > 0; n--)
		{
			String[] r = row();
			levels.add(new Level(num(r[1])));
			d_at += 1 + (int)num(r[3]); // the icon header and icons
		}
		for(int n = count("day-schedules:"); n > 0; n--)
		{
			String[] r = row();
			next();
			int npts = (int)num(r[1]);
			double[] t = new double[npts], val = new double[npts];
			for(int i = 0; i < npts; i++)
			{
				String[] p = row();
				t[i] = seconds(p[0]);
				val[i] = num(p[1]);
			}
			days.add(new DaySchedule((int)num(r[2]), t, val));
		}
		for(int n = count("week-schedules:"); n > 0; n--)
		{
			row();
			next();
			String[] r = row();
			int[] j = new int[r.length];
			for(int i = 0; i < r.length; i++)
				j[i] = (int)num(r[i]);
			weeks.add(j);
		}
		for(int n = count("wind pressure profiles:"); n > 0; n--)
		{
			int npts = (int)num(row()[1]);
			next();
			double[][] pts = new double[npts][];
			for(int i = 0; i < npts; i++)
			{
				String[] q = row();
				pts[i] = new double[] {num(q[0]), num(q[1])};
			}
			windProfiles.add(pts);
		}
		for(String none : new String[] {"kinetic reactions:", "filter elements:", "filters:"})
			refuseAny(none);
		for(int n = count("source/sink elements:"); n > 0; n--)
		{
			String[] r = row();
			next();
			String[] g = r[2].equals("ccf") ? row() : new String[] {"0", "0"};
			sourceElems.add(new SourceElem(r[1], r[2], name(r, 3), num(g[0]), num(g[1])));
		}
		for(int n = count("flow elements:"); n > 0; n--)
		{
			String[] r = row();
			double[] v1 = {};
			if(r[2].matches(MODELLED))
			{
				next(); // the names of the values
				String[] vals = row();
				v1 = new double[vals.length];
				for(int i = 0; i < vals.length; i++)
					v1[i] = num(vals[i]);
			}
			elements.add(new Element(r[2], name(r, 3), v1));
		}
		for(String none : new String[] {"duct elements:", "control super elements:", "control nodes:"})
			refuseAny(none);
		for(int n = count("simple AHS:"); n > 0; n--)
		{
			String[] r = row();
			next();
			ahs.add(new Ahs((int)num(r[1]), (int)num(r[2]), (int)num(r[3]), (int)num(r[4]), (int)num(r[5]), name(r, 7)));
		}
		for(int n = count("zones:"); n > 0; n--)
		{
			String[] r = row();
			zones.add(new Zone((int)num(r[0]), (int)num(r[2]), (int)num(r[5]), num(r[6]), num(r[7]), num(r[8]), r[10]));
		}
		if(count("initial zone concentrations:") > 0)
			for(int n = zones.size(); n > 0; n--)
			{
				String[] r = row();
				double[] c = new double[r.length - 1];
				for(int i = 1; i < r.length; i++)
					c[i - 1] = num(r[i]);
				initial.put((int)num(r[0]), c);
			}
		for(int n = count("flow paths:"); n > 0; n--)
		{
			String[] r = row();
			paths.add(new FlowPath((int)num(r[0]), (int)num(r[1]), (int)num(r[2]), (int)num(r[3]), (int)num(r[4]), (int)num(r[6]),
				(int)num(r[7]), (int)num(r[10]), num(r[13]), num(r[14]), num(r[15]), num(r[16]), num(r[17]), num(r[18]), name(r, 30)));
		}
		for(String none : new String[] {"duct junctions:", "initial junction concentrations:", "duct segments:"})
			refuseAny(none);
		for(int n = count("source/sinks:"); n > 0; n--)
		{
			String[] r = row();
			sources.add(new Source((int)num(r[1]), (int)num(r[2]), (int)num(r[3]), num(r[5])));
		}
		for(String none : new String[] {"occupancy schedules:", "exposures:"})
			refuseAny(none);
	}

	/** The values of the line under the header line "! first ...", by the header's names. */
	private Map<String, String> header(String first)
	{
		for(d_at = 0; d_at < d_lines.size() - 1; d_at++)
		{
			String[] names = d_lines.get(d_at).trim().split("\\s+");
			if(names.length > 1 && names[0].equals("!") && names[1].equals(first))
			{
				String[] vals = d_lines.get(d_at + 1).trim().split("\\s+");
				Map<String, String> m = new HashMap<>();
				for(int i = 1; i < names.length && i - 1 < vals.length; i++)
					m.putIfAbsent(names[i], vals[i - 1]);
				return m;
			}
		}
		throw new IllegalStateException("no \"! " + first + "\" line");
	}

	/** Moves past the count line "n ! what" and gives n. */
	private int count(String what)
	{
		for(d_at = 0; d_at < d_lines.size(); d_at++)
			if(d_lines.get(d_at).trim().endsWith("! " + what))
				return (int)num(d_lines.get(d_at++).trim().split("\\s+")[0]);
		throw new IllegalStateException("no \"" + what + "\" section");
	}

	private void refuseAny(String what) throws Refused
	{
		if(count(what) != 0)
			throw new Refused("the project has " + what.replace(":", "") + ", which this solver does not simulate");
	}

	private String next()
	{
		return d_lines.get(d_at++);
	}

	/** The next line that is no comment or blank line, split into its columns. */
	private String[] row()
	{
		String line;
		do
			line = next().trim();
		while(line.isEmpty() || line.startsWith("!"));
		return line.split("\\s+");
	}

	/** The columns from i on, a name that may hold spaces. */
	private static String name(String[] r, int i)
	{
		return i < r.length ? String.join(" ", List.of(r).subList(i, r.length)) : "";
	}

	static double num(String s)
	{
		return Double.parseDouble(s);
	}

	/** "HH:MM:SS" in seconds (hours may pass 24). */
	static int seconds(String s)
	{
		String[] p = s.split(":");
		return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
	}

	private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	private static final int[] MONTH_DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

	/** "Jan01" as the day of the year (1 to 365). */
	static int day(String s)
	{
		int d = Integer.parseInt(s.substring(3));
		for(int i = 0; !MONTHS[i].equals(s.substring(0, 3)); i++)
			d += MONTH_DAYS[i];
		return d;
	}

	/** The time, seconds after the start, as "Jan01 00:20:00". */
	String dateTime(int t)
	{
		int s = start + t, d = date0 + s / 86400 - 1, m = 0;
		for(; d >= MONTH_DAYS[m % 12]; m++)
			d -= MONTH_DAYS[m % 12];
		s %= 86400;
		return String.format("%s%02d %02d:%02d:%02d", MONTHS[m % 12], d + 1, s / 3600, s / 60 % 60, s % 60);
	}

	/** The value of week schedule nr (1-based) at the time, seconds after the start. */
	double schedule(int nr, int t)
	{
		int s = start + t, dayType = (date0 - 1 + s / 86400) % 7;
		DaySchedule d = days.get(weeks.get(nr - 1)[dayType] - 1);
		double tod = s % 86400;
		int i = 0;
		while(i + 1 < d.t().length && d.t()[i + 1] <= tod)
			i++;
		if(d.shape() == 0 || i + 1 >= d.t().length)
			return d.v()[i];
		double f = (tod - d.t()[i]) / (d.t()[i + 1] - d.t()[i]);
		return d.v()[i] + f * (d.v()[i + 1] - d.v()[i]);
	}
}
