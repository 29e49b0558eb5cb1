/*
 * Checks two parts of geofencing on their own. The first is MapTransform's conversion between map
 * points and file or WGS84 coordinates. The second is GeofenceConfigLoader reading the package
 * files from a temporary folder. The loader test writes the two CSV files itself and leaves
 * geofence.bin absent, so the success or failure of each load step can be checked.
 */
package com.ralnono.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnono.common.utils.geom.PointD;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The rules under geofencing: map transforms and the loading of the package's files.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceRulesTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void mapPointsConvertToTheFileSystemAndBack() {
		// latitude = x + 2y + 45, longitude = -x + 3y + 5; scale 2
		MapTransform t = new MapTransform(1, 1, 2, -1, 3, 45, 5, 2);
		// In XY only the scale applies: map (5, 2) times 2 is file point (10, 4), and toMapPoint
		// divides it back.
		assertEquals(new PointD(10, 4), t.fromMapPoint(CoordinateSystem.XY, 5, 2));
		assertEquals(new PointD(5, 2), t.toMapPoint(CoordinateSystem.XY, 10, 4));
		// Map point (1, 3) through the formula above gives latitude 1 + 6 + 45 = 52 and longitude
		// -1 + 9 + 5 = 13. The way back is compared within 1e-9 because it is floating-point
		// arithmetic.
		assertEquals(new PointD(52, 13), t.toMapPoint(CoordinateSystem.WGS84, 1, 3));
		PointD back = t.fromMapPoint(CoordinateSystem.WGS84, 52, 13);
		assertEquals(1, back.x, 1e-9);
		assertEquals(3, back.y, 1e-9);
	}

	@Test
	public void aBadMapsLineOrAMissingZonesFileFailsTheLoad() throws Exception {
		// As the asserts read this line, the first field 1 selects WGS84 and the second, 30
		// seconds, becomes a 30000 ms refresh interval.
		Files.write(new File(dir.getRoot(), "geoConf.csv").toPath(), "1;30\n".getBytes());
		// Map 1 is well formed. Map 2 has the non-numeric scale "bad", so map 3 after it is never
		// added.
		Files.write(new File(dir.getRoot(), "mapsSettings.csv").toPath(),
				"1;1;0;0;1;0;0;2.0\n\n2;1;0;0;1;0;0;bad\n3;1;0;0;1;0;0;2.0\n".getBytes());
		String path = dir.getRoot().getPath();
		GeofenceConfigLoader loader = new GeofenceConfigLoader();
		assertTrue(loader.loadConfig(path));
		assertEquals(CoordinateSystem.WGS84, loader.getCoordinateSystem());
		assertEquals(30000, loader.getRefreshInterval());
		// the bad line fails the file and keeps what came before it
		assertFalse(loader.loadMaps(path));
		assertEquals(Collections.singleton(1), loader.getMapTransforms().keySet());
		// no geofence.bin
		assertFalse(loader.loadZones(path));
	}
}
