/*
 * Checks the packaged manifest and resources against the generated R class and the main sources,
 * under Robolectric. One test compares the launcher intent's component with GameActivity. Another
 * gathers every R field id, asks the packaged resources for the same type and name and for the
 * name behind each id of every type's range, and scans the sources for references that are not
 * packaged. A third inflates each layout the sources name. Name, Id and Used turn ids into names,
 * names into R ids, and source text into referenced names; mismatches go into one sorted set so a
 * failure lists them all.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;

/** The packaged manifest and resources (target/resources.ap_) against R.java and the code. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Resources res = app.getResources();

	@Test
	public void launcherIsGameActivity() {
		// getLaunchIntentForPackage returns null when no activity is a launcher, so the next line
		// then fails with a NullPointerException rather than the assertion.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
	}

	/** Every packaged resource has R.java's id, and every R.type.name of the code is packaged. */
	@Test
	public void packagedIdsAreRJavas() throws Exception {
		// Values use the "type/name" form that Name returns, so the range scan below can compare
		// plain strings.
		Map<Integer, String> rIds = new HashMap<>();
		// Keyed by the top 16 bits of an id, its package and type, holding R.java's highest entry
		// index; 0x7f030005 gives key 0x7f03 and entry 5.
		Map<Integer, Integer> lastEntry = new HashMap<>();
		TreeSet<String> wrong = new TreeSet<>();
		for (Class<?> type : R.class.getClasses()) {
			// Styleable fields are arrays and indexes into them, not resource ids, so they are
			// left out here and in the source scan.
			for (Field f : type == R.styleable.class ? new Field[0] : type.getFields()) {
				int id = f.getInt(null);
				rIds.put(id, type.getSimpleName() + "/" + f.getName());
				lastEntry.merge(id >>> 16, id & 0xFFFF, Math::max);
				// getIdentifier gives 0 for a name the package lacks; only a differing id is
				// reported here.
				int packaged = res.getIdentifier(f.getName(), type.getSimpleName(), app.getPackageName());
				if (packaged != 0 && packaged != id) {
					wrong.add(String.format("%s/%s is 0x%08x in the package, 0x%08x in R.java", type.getSimpleName(), f.getName(), packaged, id));
				}
			}
		}
		for (Map.Entry<Integer, Integer> type : lastEntry.entrySet()) {
			// Walks each type from entry 0 to 32 past R.java's last one, so packaged resources
			// R.java lacks at a type's end are caught too: key 0x7f03 with last entry 5 checks
			// 0x7f030000 through 0x7f030025.
			for (int id = type.getKey() << 16; id <= (type.getKey() << 16) + type.getValue() + 32; id++) {
				String name = Name(id);
				// Reported when the id is packaged under another name or R.java has no name for
				// it; ids with nothing packaged are gaps and pass.
				if (name != null && !name.equals(rIds.get(id))) {
					wrong.add(String.format("0x%08x is %s in the package, %s in R.java", id, name, rIds.get(id)));
				}
			}
		}
		// The lookahead keeps styleable references out, as the field loop does.
		for (String used : Used("(?!styleable)\\w+")) {
			Integer id = Id(used);
			if (id != null && Name(id) == null) {
				wrong.add(used + " is used by the code but not packaged");
			}
		}
		assertTrue(String.join("\n", wrong), wrong.isEmpty());
	}

	/** Each layout the code inflates inflates, with the app's resources set up as GameActivity does. */
	@Test
	public void layoutsOfTheCodeInflate() throws Exception {
		Consts.Init(res);
		Fonts.Init(app.getAssets());
		ResourceManager.GetInstance().Init(app);
		for (String layout : Used("layout")) {
			// With attachToRoot true inflate returns the given FrameLayout, so the assertion
			// mostly checks that inflating throws nothing.
			assertNotNull(layout, LayoutInflater.from(app).inflate(Id(layout), new FrameLayout(app), true));
		}
	}

	/** "type/name" of the resource packaged under id (dots of style names as R.java writes them), or null. */
	private String Name(int id) {
		try {
			// A style packaged as "A.B" becomes "style/A_B", the way R.java names it.
			return res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_');
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	private static Integer Id(String typeAndName) throws Exception {
		String[] parts = typeAndName.split("/");
		try {
			// Null when R has no nested class of that type or no field of that name.
			return Class.forName(R.class.getName() + "$" + parts[0]).getField(parts[1]).getInt(null);
		} catch (ClassNotFoundException | NoSuchFieldException e) {
			return null;
		}
	}

	/** "type/name" of each R.type.name in the code of src/main/java but R.java. */
	private static TreeSet<String> Used(String type) throws Exception {
		TreeSet<String> used = new TreeSet<>();
		// The lookbehind skips qualified names such as android.R.id.content; "R.layout.main"
		// yields "layout/main".
		Pattern reference = Pattern.compile("(?<![\\w.])R\\.(" + type + ")\\.(\\w+)");
		// The path is relative, so the test must run from the project root.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			// Path.endsWith compares whole name elements, so only files named exactly R.java are
			// skipped.
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java") && !f.endsWith("R.java"))::iterator) {
				Matcher m = reference.matcher(new String(Files.readAllBytes(file), "UTF-8"));
				while (m.find()) {
					used.add(m.group(1) + "/" + m.group(2));
				}
			}
		}
		return used;
	}
}
