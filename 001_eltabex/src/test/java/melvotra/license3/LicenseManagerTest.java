/*
 * Checks that LicenseManager refuses authorization in four setups: an empty directory, a directory
 * with a hand-written licence file, and preferences pointing at a directory or at a server.
 * assertRefused groups what counts as a refusal: not authorized, no product licence, and "No
 * license" in both the description and the last error.
 */
package melvotra.license3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/** The licence check stays in force: no location or licence file makes the manager grant a licence. */
class LicenseManagerTest
{
	private static LicenseManager newLM()
	{
		return new LicenseManager("Evdator", "<>", "2024.06", Collections.emptySet());
	}

	private static void assertRefused(LicenseManager lm)
	{
		assertFalse(lm.isAuthorized());
		assertNull(lm.getProductLicense());
		assertTrue(lm.getDescription().contains("No license"), lm.getDescription());
		assertTrue(lm.getLastError().contains("No license"), lm.getLastError());
	}

	@Test
	void refusesWithoutLicence(@TempDir Path dir)
	{
		LicenseManager lm = newLM();
		lm.startLM(dir.toString());
		assertRefused(lm);
		lm.closeLM();
		// Closing the manager leaves it unauthorized.
		assertFalse(lm.isAuthorized());
	}

	@Test
	void refusesMadeUpLicenceFile(@TempDir Path dir) throws IOException
	{
		Files.writeString(dir.resolve("evdator.lic"),
				"LICENSE vendor Evdator 2024.06 permanent uncounted hostid=ANY key=0123456789ABCDEF\n");
		LicenseManager lm = newLM();
		lm.startLM(dir.toString());
		assertRefused(lm);
	}

	@Test
	void refusesFromPrefs(@TempDir Path dir)
	{
		TypedProp<String> dirPref = new TypedProp<>("test.licenseDir", dir.toString());
		TypedProp<String> srvPref = new TypedProp<>("test.licenseServer", "52100@localhost");
		TeciProps prefs = new TeciProps();
		LicenseManager lm = newLM();
		assertFalse(lm.startFromPrefs(prefs, dirPref, srvPref));
		assertRefused(lm);
		// With the location preference set to the server, the manager takes its location from
		// srvPref, as getLicenseLocation shows, and still refuses.
		prefs.set(ActivationDlg.PROP_LOCATION, ActivationDlg.LOCATION_SERVER);
		assertFalse(lm.startFromPrefs(prefs, dirPref, srvPref));
		assertEquals("52100@localhost", lm.getLicenseLocation());
		assertRefused(lm);
	}
}
