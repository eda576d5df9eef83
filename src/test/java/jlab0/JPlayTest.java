/*
 * Tests JPlay by running it as a separate Java process inside a temporary folder, then reading the
 * `.log` and `.htm` files it leaves there. The `-update` test feeds it change logs in two rounds
 * and checks the event list, the full-log copy and the rewritten changes file. `diffCodes` is
 * checked by replaying its edit operations with `apply` and comparing the result with the target
 * list.
 */
package jlab0;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JPlayTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs JPlay as a user does, in folder dir, and returns what it printed. */
	static String runJPlay(File dir, String... args) throws Exception {
		// Uses the same JVM and classpath as the test. Headless mode lets it run without a
		// display.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home")+"/bin/java",
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "jlab0.JPlay"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// Output is read to the end before `waitFor`, so a full pipe cannot block the child.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	static String read(File dir, String name) throws Exception {
		// Turns CRLF into LF, so expected strings hold whatever line endings JPlay writes.
		return Files.readString(new File(dir, name).toPath()).replace("\r\n", "\n");
	}

	static void write(File dir, String name, String text, boolean append) throws Exception {
		Path path = new File(dir, name).toPath();
		// Append mode reads the file first, so the file must already exist.
		if (append) text = Files.readString(path) + text;
		Files.writeString(path, text);
	}

	@Test
	public void updateTurnsSnapshotsIntoEvents() throws Exception {
		File dir = tmp.getRoot();
		// Each snapshot is followed by a `$$1 k=time` marker. In the output, lines get one
		// trailing space, the `'`, `\` and `<` become HTML entities, and `p=3,f=10` becomes
		// `p:30.00`.
		String log = "class X {\n$$1 k=100\nclass X {\n  s='\\'<t;   \n}\n$$1 k=200\n"
				+ "$$2 k=210,F7=1,F6=1,p=3,f=10\n";
		write(dir, "X-changes.log", log, false);
		write(dir, "Y-changes.log", "class Y {\n$$1 k=5\n", false);
		runJPlay(dir, "-update", "5");
		assertEquals("{time:100, code:[['I', 0, 'class X { ']]},\n"
				+ "{time:200, code:[['I', 1, '} '],['I', 1, '  s=&#39;&#92;&#39;&#60;t; ']]},\n"
				+ "{time:210, F7:1, F6:1, p:30.00, code:[]},\n", read(dir, "X-diff.log"));
		assertEquals(log, read(dir, "X-all.log"));
		// The changes file is cut down to a count of markers read, 3, plus the last snapshot and a
		// bare `$$1`. The next round's text is appended after it.
		assertEquals("$#changes$=3\nclass X { \n  s=&#39;&#92;&#39;&#60;t; \n} \n$$1\n", read(dir, "X-changes.log"));
		assertEquals("{time:5, code:[['I', 0, 'class Y { ']]},\n", read(dir, "Y-diff.log"));

		write(dir, "X-changes.log", "class X {\n}\n$$1 k=300\n", true);
		runJPlay(dir, "-update");
		// The second round only removes the `s=` line, giving `['D', 1]`, and the count rises to
		// 4.
		assertTrue(read(dir, "X-diff.log").endsWith("p:30.00, code:[]},\n{time:300, code:[['D', 1]]},\n"));
		assertEquals(log + "class X {\n}\n$$1 k=300\n", read(dir, "X-all.log"));
		assertTrue(read(dir, "X-changes.log").startsWith("$#changes$=4\n"));
	}

	@Test
	public void showWritesTheReplayPage() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, "JPlay").mkdir();
		for (String f: new String[]{"jplay.htm", "jplay.js"})
			Files.copy(new File("JPlay", f).toPath(), new File(dir, "JPlay/"+f).toPath());
		write(dir, "X-changes.log", "int a;\n$$1 k=7\n", false);
		runJPlay(dir, "-show", "X");
		String html = read(dir, "JPlay/jplay-X.htm");
		assertTrue(html.contains("initJPlay('X.java', [{time:7, code:[['I', 0, 'int a; ']]},]);"));
		// No `Y-changes.log` exists, so JPlay prints an apology.
		assertTrue(runJPlay(dir, "-show", "Y").contains("Sorry! can't replay the code"));
	}

	/** Applies ops as jplay.js does: one after the other on the list of lines. */
	static List<String> apply(List<String> lines, String ops) {
		List<String> out = new ArrayList<>(lines);
		// Matches `['op', index]` with optional quoted text. Text containing `'` would break this
		// match, which relies on quotes being escaped as `&#39;`.
		Matcher m = Pattern.compile("\\['(.)', (\\d+)(?:, '([^']*)')?\\]").matcher(ops);
		while (m.find()) {
			int i = Integer.parseInt(m.group(2));
			if (m.group(1).equals("I")) out.add(i, m.group(3));
			else if (m.group(1).equals("D")) out.remove(i);
			else out.set(i, m.group(3));
		}
		return out;
	}

	@Test
	public void diffCodesTurnsLastCodeIntoCurCode() {
		// Covers insertions around kept lines, deletions, alternating replacements, a mix of all
		// three, and empty lists on either side.
		String[][][] cases = {
			{{"a","b","c"}, {"x","a","b","y","c","z"}},
			{{"a","b","c","d","e"}, {"b","d"}},
			{{"a","b","c","d","e"}, {"A","b","C","d","E"}},
			{{"a","b","c","d"}, {"x","b","C","e"}},
			{{}, {"a","b"}},
			{{"a","b"}, {}},
		};
		for (String[][] c: cases) {
			ArrayList<String> last = new ArrayList<>(Arrays.asList(c[0]));
			ArrayList<String> cur = new ArrayList<>(Arrays.asList(c[1]));
			assertEquals(cur, apply(last, JPlay.diffCodes(last, cur)));
		}
		ArrayList<String> same = new ArrayList<>(Arrays.asList("a", "b"));
		// Identical lists must give an empty op string.
		assertEquals("", JPlay.diffCodes(same, new ArrayList<>(same)));
	}
}
