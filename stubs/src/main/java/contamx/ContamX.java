/*
 * Stand-in for the CONTAM solver program contamx3, which no registry serves (see README): run as
 * "contamx3.exe <name>.prj" in the project's folder, it solves the project's steady airflow network
 * (power-law flow through each path, mass balance in each zone, zone pressures by Newton iteration), steps the
 * well-mixed contaminant concentrations over the project's times, and writes <name>.sqlite3, <name>.sim (read
 * by the simread stand-in) and the log <name>.xlog. A project it refuses gets an "ERROR ..." line and exit code 1.
 */
package contamx;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The solver stand-in: airflow network, contaminant transport, output. */
public final class ContamX
{
	/** Gas constant of dry air, J/(kg K), and its viscosity, kg/(m s). */
	private static final double R_AIR = 287.055, MU = 1.81625e-5;

	private final Prj d_prj;
	private final int d_nz;
	/** Zone heights (m), temperatures (K), densities (kg/m3) and pressures (Pa, against the ambient at their height). */
	private final double[] d_h, d_T, d_rho, d_P;
	/** True for the nodes of a simple air handling system (no pressure of their own, only set flows). */
	private final boolean[] d_ahsNode;
	/** Path flows (kg/s, from n to m) and pressure differences (Pa) at the last airflow solution. */
	private final double[] d_F, d_dP;
	/** Concentrations (kg/kg) by zone and contaminant. */
	private final double[][] d_C;
	private final List<String> d_log = new ArrayList<>();
	private int d_iterations;

	private ContamX(Prj prj) throws Prj.Refused
	{
		d_prj = prj;
		d_nz = prj.zones.size();
		d_h = new double[d_nz];
		d_T = new double[d_nz];
		d_rho = new double[d_nz];
		d_P = new double[d_nz];
		d_ahsNode = new boolean[d_nz];
		d_F = new double[prj.paths.size()];
		d_dP = new double[prj.paths.size()];
		d_C = new double[d_nz][prj.contaminants.size()];
		for(Prj.Ahs a : prj.ahs)
			d_ahsNode[a.zr() - 1] = d_ahsNode[a.zs() - 1] = true;
		for(int i = 0; i < d_nz; i++)
		{
			Prj.Zone z = prj.zones.get(i);
			d_h[i] = level(z.level()) + z.relHt();
			double[] c0 = prj.initial.get(z.nr());
			for(int k = 0; k < d_C[i].length; k++)
				d_C[i][k] = c0 != null ? c0[k] : species(k).ccdef();
		}
		check();
	}

	public static void main(String[] args)
	{
		if(args.length < 1)
		{
			System.out.println("ERROR usage: contamx3 <project>.prj");
			System.exit(1);
		}
		Path prjFile = Path.of(args[0]).toAbsolutePath();
		String base = prjFile.getFileName().toString().replaceFirst("\\.[^.]*$", "");
		Path dir = prjFile.getParent();
		List<String> log = new ArrayList<>(List.of("ContamX 3.4.0.1 (stand-in)", "project: " + prjFile.getFileName()));
		int code = 0;
		try
		{
			ContamX cx = new ContamX(new Prj(prjFile));
			cx.d_log.addAll(0, log);
			log = cx.d_log;
			cx.run(dir.resolve(base + ".sqlite3"), dir.resolve(base + ".sim"));
			log.add("simulation complete");
		}
		catch(Prj.Refused | IOException | SQLException | RuntimeException e)
		{
			log.add("ERROR " + (e instanceof Prj.Refused ? e.getMessage() : e.toString()));
			code = 1;
		}
		log.forEach(System.out::println);
		try
		{
			Files.write(dir.resolve(base + ".xlog"), log, StandardCharsets.UTF_8);
		}
		catch(IOException e)
		{
			System.out.println("ERROR cannot write the log: " + e);
			code = 1;
		}
		System.exit(code);
	}

	private double level(int nr)
	{
		return nr > 0 && nr <= d_prj.levels.size() ? d_prj.levels.get(nr - 1).refHt() : 0;
	}

	private Prj.Species species(int k)
	{
		return d_prj.species.get(d_prj.contaminants.get(k) - 1);
	}

	/** Refuses what cannot be solved: unknown elements, paths to no zone, zones the airflow network does not reach. */
	private void check() throws Prj.Refused
	{
		boolean[] reached = new boolean[d_nz];
		boolean grown = true;
		for(Prj.FlowPath p : d_prj.paths)
		{
			for(int z : new int[] {p.n(), p.m()})
				if(z == 0 || z > d_nz)
					throw new Prj.Refused("path " + p.nr() + " (" + p.name() + ") joins no zone " + z);
			if(fixed(p))
				continue;
			if(p.elem() < 1 || p.elem() > d_prj.elements.size())
				throw new Prj.Refused("path " + p.nr() + " (" + p.name() + ") has no flow element");
			Prj.Element e = d_prj.elements.get(p.elem() - 1);
			if(!e.type().matches(Prj.MODELLED))
				throw new Prj.Refused("flow element " + e.name() + " is of type " + e.type() + ", which this solver does not model");
		}
		for(Prj.SourceElem e : d_prj.sourceElems)
			if(!e.type().equals("ccf"))
				throw new Prj.Refused("source/sink element " + e.name() + " is of type " + e.type() + ", which this solver does not model");
		while(grown)
		{
			grown = false;
			for(Prj.FlowPath p : d_prj.paths)
				if(!fixed(p) && (p.n() < 0 || reached[p.n() - 1]) != (p.m() < 0 || reached[p.m() - 1]))
					grown = reached[(p.n() < 0 || reached[p.n() - 1] ? p.m() : p.n()) - 1] = true;
		}
		for(int i = 0; i < d_nz; i++)
			if(!reached[i] && !d_ahsNode[i])
				throw new Prj.Refused("zone " + d_prj.zones.get(i).name() + " is joined to the outdoors by no flow path: its pressure cannot be found");
	}

	/** Paths of air handling systems carry set flows, not flows driven by pressure. */
	private static boolean fixed(Prj.FlowPath p)
	{
		return (p.flags() & 0x78) != 0;
	}

	private void run(Path db, Path sim) throws IOException, SQLException, Prj.Refused
	{
		Prj p = d_prj;
		boolean transientMf = p.simMf == 2, steady = p.simAf == 0 && !transientMf;
		int end = steady ? 0 : Math.max(0, p.duration);
		d_log.add(String.format("zones %d, paths %d, contaminants %d, sources %d", d_nz, p.paths.size(), p.contaminants.size(), p.sources.size()));
		d_log.add(steady ? "steady simulation" : String.format("transient simulation: %s to %s, time step %d s, listed every %d s",
			p.dateTime(0), p.dateTime(end), p.step, p.list));
		Files.deleteIfExists(db);
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
			PrintWriter out = new PrintWriter(Files.newBufferedWriter(sim, StandardCharsets.UTF_8)))
		{
			c.setAutoCommit(false);
			Output o = new Output(c, out);
			airflow(0);
			if(!transientMf)
				concentrations(0, 0);
			o.list(1, 0);
			int id = 1;
			for(int t = p.step; t <= end; t += p.step)
			{
				if(p.simAf == 1)
					airflow(t);
				concentrations(t, transientMf ? p.step : 0);
				if(t % p.list == 0 || t == end)
					o.list(++id, t);
			}
			o.close(id);
			c.commit();
		}
	}

	/** Solves the airflow network at the time: zone pressures by Newton iteration until each zone's flows balance. */
	private void airflow(int t) throws Prj.Refused
	{
		for(int i = 0; i < d_nz; i++)
		{
			Prj.Zone z = d_prj.zones.get(i);
			d_T[i] = z.sched() > 0 ? d_prj.schedule(z.sched(), t) : z.T0();
			d_rho[i] = d_prj.Pb / (R_AIR * d_T[i]);
		}
		int n = d_nz;
		double[] r = new double[n];
		double[][] j = new double[n][n];
		int it = 0;
		for(; ; it++)
		{
			double worst = balance(r, j);
			if(worst <= 1 || it >= Math.max(d_prj.afmaxi, 1) * 10)
				break;
			double[] dx = solve(j, r);
			for(int i = 0; i < n; i++)
				d_P[i] -= dx[i];
			// halve the step while it makes the imbalance worse
			for(int h = 0; h < 30 && balance(r, null) > worst; h++)
				for(int i = 0; i < n; i++)
					d_P[i] += dx[i] / Math.pow(2, h + 1);
		}
		double worst = balance(r, null);
		d_iterations += it;
		if(worst > 1)
			throw new Prj.Refused(String.format("airflow did not converge at %s (largest imbalance %.3g of the tolerance)", d_prj.dateTime(t), worst));
		if(it > 0 || t == 0)
			d_log.add(String.format("%s airflow converged in %d iterations", d_prj.dateTime(t), it));
		ahsFlows();
	}

	/**
	 * The flows of all paths at the present pressures; r gets each zone's net inflow, j (if given) its derivatives by
	 * the zone pressures. Gives the largest imbalance against the tolerances (1 or less: converged).
	 */
	private double balance(double[] r, double[][] j)
	{
		Arrays.fill(r, 0);
		double[] sumAbs = new double[d_nz];
		if(j != null)
			for(double[] row : j)
				Arrays.fill(row, 0);
		double rhoA = d_prj.Pb / (R_AIR * d_prj.Ta);
		for(int k = 0; k < d_F.length; k++)
		{
			Prj.FlowPath p = d_prj.paths.get(k);
			double h = level(p.level()) + p.relHt();
			d_dP[k] = pressure(p.n(), h, rhoA) - pressure(p.m(), h, rhoA) + (p.n() < 0 ? wind(p, rhoA) : 0) - (p.m() < 0 ? wind(p, rhoA) : 0);
			if(fixed(p))
			{
				d_F[k] = (p.flags() & 8) != 0 ? p.fahs() * p.mult() : d_F[k];
				continue;
			}
			double rho = d_dP[k] >= 0 ? density(p.n(), rhoA) : density(p.m(), rhoA);
			double[] f = element(d_prj.elements.get(p.elem() - 1), d_dP[k], rho);
			d_F[k] = f[0] * p.mult();
			double d = f[1] * p.mult();
			if(p.n() > 0)
			{
				r[p.n() - 1] -= d_F[k];
				sumAbs[p.n() - 1] += Math.abs(d_F[k]);
			}
			if(p.m() > 0)
			{
				r[p.m() - 1] += d_F[k];
				sumAbs[p.m() - 1] += Math.abs(d_F[k]);
			}
			if(j != null)
				for(int a : new int[] {p.n(), p.m()})
					for(int b : new int[] {p.n(), p.m()})
						if(a > 0 && b > 0)
							j[a - 1][b - 1] += (a == p.n() ? -d : d) * (b == p.n() ? 1 : -1);
		}
		for(Prj.FlowPath p : d_prj.paths)
			if((p.flags() & 8) != 0)
			{
				if(p.n() > 0)
					r[p.n() - 1] -= p.fahs() * p.mult();
				if(p.m() > 0)
					r[p.m() - 1] += p.fahs() * p.mult();
			}
		double worst = 0;
		for(int i = 0; i < d_nz; i++)
			if(d_ahsNode[i])
			{
				r[i] = 0;
				if(j != null)
					j[i][i] = 1;
			}
			else
				worst = Math.max(worst, Math.abs(r[i]) / Math.max(d_prj.afacnvg, d_prj.afrcnvg * sumAbs[i]));
		return worst;
	}

	/** The node's pressure (Pa) at the height, against the ambient at the ground; node -1 is the ambient. */
	private double pressure(int node, double h, double rhoA)
	{
		if(node < 0)
			return -rhoA * d_prj.grav * h;
		int i = node - 1;
		return d_P[i] - rhoA * d_prj.grav * d_h[i] - d_rho[i] * d_prj.grav * (h - d_h[i]);
	}

	private double density(int node, double rhoA)
	{
		return node < 0 ? rhoA : d_rho[node - 1];
	}

	/**
	 * The wind pressure (Pa) on an outdoor path: the path's set pressure, or with a wind profile the dynamic pressure
	 * of the wind, modified for the path's terrain and height, times the profile's coefficient at the angle between
	 * the wind and the wall.
	 */
	private double wind(Prj.FlowPath p, double rhoA)
	{
		if(p.wind() < 1)
			return p.wPset();
		double[][] pts = d_prj.windProfiles.get(p.wind() - 1);
		double a = ((d_prj.Wd - p.wazm() - d_prj.north) % 360 + 360) % 360, cp = pts[pts.length - 1][1];
		for(int i = 0; i < pts.length; i++)
		{
			double[] p0 = pts[i], p1 = i + 1 < pts.length ? pts[i + 1] : new double[] {pts[0][0] + 360, pts[0][1]};
			double a0 = a < p0[0] ? a + 360 : a;
			if(a0 >= p0[0] && a0 <= p1[0])
				cp = p1[0] == p0[0] ? p0[1] : p0[1] + (a0 - p0[0]) / (p1[0] - p0[0]) * (p1[1] - p0[1]);
		}
		return 0.5 * rhoA * d_prj.Ws * d_prj.Ws * p.wPmod() * cp;
	}

	/**
	 * The mass flow (kg/s) through one element at the pressure difference, and its derivative: power law elements
	 * flow turb sqrt(rho) dP^n, laminar lam rho/mu dP at small differences (the smaller of the two); a self-regulating
	 * vent grows linearly to its flow at the regulating pressure and holds it, reverse flows cut by its fraction.
	 */
	private static double[] element(Prj.Element e, double dP, double rho)
	{
		double a = Math.abs(dP), s = Math.signum(dP) == 0 ? 1 : Math.signum(dP);
		if(e.type().equals("srv_jwa"))
		{
			double fmax = e.v()[0] * rho * (dP < 0 ? e.v()[2] : 1), preg = Math.max(e.v()[1], 1e-9);
			return a < preg ? new double[] {s * fmax * a / preg, fmax / preg} : new double[] {s * fmax, 1e-6 * fmax / preg};
		}
		double lam = e.v()[0] * rho / MU, turb = e.v()[1] * Math.sqrt(rho), n = e.v()[2];
		double fl = lam > 0 ? lam * a : Double.MAX_VALUE, ft = turb * Math.pow(a, n);
		if(fl <= ft || a == 0)
			return new double[] {s * Math.min(fl, ft), lam > 0 ? lam : turb};
		return new double[] {s * ft, n * ft / a};
	}

	/** The set flows of simple air handling systems: outdoor air (at most the supply), recirculation, exhaust. */
	private void ahsFlows()
	{
		for(Prj.Ahs a : d_prj.ahs)
		{
			double supply = 0, ret = 0;
			for(Prj.FlowPath p : d_prj.paths)
				if((p.flags() & 8) != 0)
				{
					supply += p.n() == a.zs() ? p.fahs() * p.mult() : 0;
					ret += p.m() == a.zr() ? p.fahs() * p.mult() : 0;
				}
			double oa = Math.min(Math.max(d_prj.paths.get(a.pr() - 1).fahs(), 0), supply);
			d_F[a.pr() - 1] = supply - oa;
			d_F[a.ps() - 1] = oa;
			d_F[a.px() - 1] = ret - (supply - oa);
		}
	}

	/** Gaussian elimination with partial pivoting: x with j x = r. */
	private static double[] solve(double[][] j, double[] r)
	{
		int n = r.length;
		double[][] a = new double[n][];
		double[] b = r.clone();
		for(int i = 0; i < n; i++)
			a[i] = j[i].clone();
		for(int c = 0; c < n; c++)
		{
			int piv = c;
			for(int i = c + 1; i < n; i++)
				if(Math.abs(a[i][c]) > Math.abs(a[piv][c]))
					piv = i;
			double[] t = a[c];
			a[c] = a[piv];
			a[piv] = t;
			double tb = b[c];
			b[c] = b[piv];
			b[piv] = tb;
			if(a[c][c] == 0)
				continue;
			for(int i = c + 1; i < n; i++)
			{
				double f = a[i][c] / a[c][c];
				for(int k = c; k < n; k++)
					a[i][k] -= f * a[c][k];
				b[i] -= f * b[c];
			}
		}
		double[] x = new double[n];
		for(int i = n - 1; i >= 0; i--)
		{
			double s = b[i];
			for(int k = i + 1; k < n; k++)
				s -= a[i][k] * x[k];
			x[i] = a[i][i] == 0 ? 0 : s / a[i][i];
		}
		return x;
	}

	/**
	 * Steps the well-mixed zone concentrations over dt seconds (implicitly: m dC/dt = inflows C_from - outflows C + G - D C
	 * - decay m C), or with dt 0 finds their steady state. The outdoors holds each species' default concentration.
	 */
	private void concentrations(int t, int dt)
	{
		int nc = d_C.length == 0 ? 0 : d_C[0].length;
		double[] out = new double[d_nz], gen = new double[d_nz * nc], rem = new double[d_nz * nc];
		for(int k = 0; k < d_F.length; k++)
		{
			Prj.FlowPath p = d_prj.paths.get(k);
			int from = d_F[k] >= 0 ? p.n() : p.m();
			if(from > 0)
				out[from - 1] += Math.abs(d_F[k]);
		}
		for(Prj.Source s : d_prj.sources)
		{
			Prj.SourceElem e = d_prj.sourceElems.get(s.elem() - 1);
			double mult = s.mult() * (s.sched() > 0 ? d_prj.schedule(s.sched(), t) : 1);
			for(int c = 0; c < nc; c++)
				if(species(c).name().equals(e.species()))
				{
					gen[(s.zone() - 1) * nc + c] += mult * e.G();
					rem[(s.zone() - 1) * nc + c] += mult * e.D();
				}
		}
		for(int c = 0; c < nc; c++)
		{
			double amb = species(c).ccdef();
			double[] base = new double[d_nz], den = new double[d_nz];
			for(int i = 0; i < d_nz; i++)
			{
				double m = d_rho[i] * d_prj.zones.get(i).vol(), store = dt > 0 ? m / dt : 0;
				base[i] = store * d_C[i][c] + gen[i * nc + c];
				den[i] = store + out[i] + rem[i * nc + c] + species(c).decay() * m;
			}
			for(int it = 0; it < 100000; it++)
			{
				double[] num = base.clone();
				for(int k = 0; k < d_F.length; k++)
				{
					Prj.FlowPath p = d_prj.paths.get(k);
					int from = d_F[k] >= 0 ? p.n() : p.m(), to = d_F[k] >= 0 ? p.m() : p.n();
					if(to > 0)
						num[to - 1] += Math.abs(d_F[k]) * (from < 0 ? amb : d_C[from - 1][c]);
				}
				double change = 0;
				for(int i = 0; i < d_nz; i++)
					if(den[i] > 0)
					{
						change = Math.max(change, Math.abs(num[i] / den[i] - d_C[i][c]) / Math.max(Math.abs(num[i] / den[i]), 1e-30));
						d_C[i][c] = num[i] / den[i];
					}
				if(change < 1e-10)
					break;
			}
		}
	}

	/** Writes the listed times to the database and the .sim file. */
	private final class Output
	{
		private final Connection d_c;
		private final PrintWriter d_sim;
		private final PreparedStatement d_time, d_amb, d_link, d_node, d_cc;

		Output(Connection c, PrintWriter sim) throws SQLException
		{
			d_c = c;
			d_sim = sim;
			int nc = d_prj.contaminants.size();
			try(Statement st = c.createStatement())
			{
				st.executeUpdate("CREATE TABLE SIMINFO (id INTEGER PRIMARY KEY, CONTAMVersion TEXT, nzones INTEGER, npaths INTEGER,"
					+ " nctms INTEGER, njcts INTEGER, ndcts INTEGER, ListTimeStep INTEGER, Date0 INTEGER, Time0 INTEGER, Date1 INTEGER,"
					+ " Time1 INTEGER, pfsave INTEGER, zfsave INTEGER, zcsave INTEGER, nafnodes INTEGER, nccnodes INTEGER, afpaths INTEGER)");
				st.executeUpdate("CREATE TABLE TIME (TimeID INTEGER PRIMARY KEY, dayofyear INTEGER, daytype INTEGER, Time INTEGER)");
				st.executeUpdate("CREATE TABLE AMBIENTCONDITIONS (TimeID INTEGER, Tambt REAL, Pambt REAL, Ws REAL, Wd REAL)");
				st.executeUpdate("CREATE TABLE LINKPATHDATA (TimeID INTEGER, PathNumber INTEGER, dP REAL, Flow0 REAL, Flow1 REAL)");
				st.executeUpdate("CREATE TABLE NODEZONEFLOWDATA (TimeID INTEGER, ZoneNumber INTEGER, Temperature REAL, Pressure REAL, Density REAL)");
				StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
				for(int k = 0; k < nc; k++)
				{
					cols.append(", C").append(k).append(" REAL");
					marks.append(", ?");
				}
				if(nc > 0)
					st.executeUpdate("CREATE TABLE NODEZONECCDATA (TimeID INTEGER, ZoneNumber INTEGER" + cols + ")");
				d_cc = nc > 0 ? c.prepareStatement("INSERT INTO NODEZONECCDATA VALUES (?, ?" + marks + ")") : null;
			}
			d_time = c.prepareStatement("INSERT INTO TIME VALUES (?, ?, ?, ?)");
			d_amb = c.prepareStatement("INSERT INTO AMBIENTCONDITIONS VALUES (?, ?, ?, ?, ?)");
			d_link = c.prepareStatement("INSERT INTO LINKPATHDATA VALUES (?, ?, ?, ?, ?)");
			d_node = c.prepareStatement("INSERT INTO NODEZONEFLOWDATA VALUES (?, ?, ?, ?, ?)");
			d_sim.printf("contamx3 stand-in results %d %d %d%n", d_nz, d_F.length, nc);
		}

		void list(int id, int t) throws SQLException
		{
			int s = d_prj.start + t, day = d_prj.date0 + s / 86400;
			d_time.setInt(1, id);
			d_time.setInt(2, day);
			d_time.setInt(3, (day - 1) % 7 + 1);
			d_time.setInt(4, s);
			d_time.executeUpdate();
			setAll(d_amb, id, d_prj.Ta, d_prj.Pb, d_prj.Ws, d_prj.Wd);
			d_sim.printf("T %d %d%nA %s %s %s %s%n", id, t, d_prj.Ta, d_prj.Pb, d_prj.Ws, d_prj.Wd);
			for(int k = 0; k < d_F.length; k++)
			{
				setAll(d_link, id, d_prj.paths.get(k).nr(), d_dP[k], d_F[k], 0.0);
				d_sim.printf("P %d %s %s%n", d_prj.paths.get(k).nr(), d_dP[k], d_F[k]);
			}
			for(int i = 0; i < d_nz; i++)
			{
				int nr = d_prj.zones.get(i).nr();
				setAll(d_node, id, nr, d_T[i], d_P[i], d_rho[i]);
				d_sim.printf("Z %d %s %s %s", nr, d_T[i], d_P[i], d_rho[i]);
				if(d_cc != null)
				{
					Object[] row = new Object[d_C[i].length + 2];
					row[0] = id;
					row[1] = nr;
					for(int k = 0; k < d_C[i].length; k++)
					{
						row[k + 2] = d_C[i][k];
						d_sim.print(" " + d_C[i][k]);
					}
					setAll(d_cc, row);
				}
				d_sim.println();
			}
		}

		void close(int times) throws SQLException
		{
			Prj p = d_prj;
			int end = p.start + p.duration;
			try(PreparedStatement st = d_c.prepareStatement("INSERT INTO SIMINFO VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
			{
				setAll(st, 1, "3.4.0.1", d_nz, d_F.length, p.contaminants.size(), 0, 0, p.list, p.date0, p.start,
					p.date0 + end / 86400, end % 86400, 1, 1, 1, d_nz, d_nz, d_F.length);
			}
			d_log.add(String.format("%d times listed, %d airflow iterations", times, d_iterations));
		}

		private static void setAll(PreparedStatement st, Object... values) throws SQLException
		{
			for(int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			st.executeUpdate();
		}
	}
}
