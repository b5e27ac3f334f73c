/*
 * Checks FieldsPostgis against a live PostGIS base: what main prints for the centroids, the
 * neighbour links and their coefficients, and how a failed connection or a missing table is
 * reported. The helper out captures what is printed to System.out during a call, so messages can
 * be compared as strings.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import fr.ocelet.runtime.List;

/**
 * Runs against the base that db/start.sh starts.
 */
public class FieldsPostgisTest {

	/**
	 * Restores the old stream in finally, so a call that throws never leaves output redirected.
	 */
	static String out(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try { r.run(); } finally { System.setOut(old); }
		return b.toString();
	}

	@Test
	public void mainPrintsCentroids() {
		String s = out(() -> FieldsPostgis.main(new String[0]));
		assertEquals("1: 340050.0,7660050.0\n2: 340154.0,7660050.0\n"
				+ "3: 339944.0,7660050.0\n4: 340350.0,7660350.0\n", s);
	}

	@Test
	public void neighbourLinks() {
		FieldsPostgis fp = new FieldsPostgis();
		fp.connectBase("localhost", "ocltdata", "postgres", "");
		List<Neighblink> nl = fp.computeNeighb("brapan_rgr92", 10);
		fp.disconnectBase();
		// A 4x4 grid indexed c1*4+c2, so the link from 0 to 1 lands in slot 1 and the link from 1
		// to 0 in slot 4.
		double[] coef = new double[16];
		for (Neighblink n : nl)
			coef[n.c1 * 4 + n.c2] = n.coef;
		assertEquals(4, nl.size());
		assertEquals(1, coef[1], 1e-9);
		assertEquals(1, coef[4], 1e-9);
		// (1400 + 200 asin(sqrt .91) - 6 sqrt 91) / (1600 + 200 asin(sqrt .96) - 4 sqrt 96)
		assertEquals(0.8699, coef[2], 1e-3);
		assertEquals(0.8699, coef[8], 1e-3);
	}

	@Test
	public void errorPaths() {
		FieldsPostgis fp = new FieldsPostgis();
		// A failed connection is reported on stdout, not thrown.
		assertTrue(out(() -> fp.connectBase("localhost", "nobase", "postgres", ""))
				.startsWith("Failed to open connection on the database nobase"));
		// Without a connection the jobs give nothing and do not crash
		assertTrue(fp.getCentroids("brapan_rgr92").isEmpty() && fp.computeNeighb("brapan_rgr92", 10).isEmpty());
		fp.disconnectBase();
		fp.connectBase("localhost", "ocltdata", "postgres", "");
		List<Centroid> lc = new List<>();
		// Wrapped in out so the read error that getCentroids prints is captured.
		assertTrue(out(() -> lc.addAll(fp.getCentroids("notable")))
				.startsWith("Failed to read the table notable"));
		assertTrue(lc.isEmpty());
		fp.disconnectBase();
	}
}
