/*
 * Tests JLabWeb end to end by building a temporary folder with an id list, `.jlab` packages and
 * existing web pages, running `main` on it, and checking the index, per-student pages and replay
 * pages it writes. Some packages are empty files whose names carry a score; others are zip
 * archives of `-changes.log` files built by `zip`. The other tests check `getMaxPoint` on package
 * names alone and `unjar1` on a zip entry that climbs out of its destination. Templates are copied
 * from the `data` folder relative to the working directory, so the test must run from the project
 * root.
 */
package jlab0;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JLabWebTest {
	/**
	 * A fresh folder for each test, deleted afterwards, so runs do not see each other's files.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static File write(File root, String name, String text) throws IOException {
		File f = new File(root, name);
		// Creates nested folders such as `package/101/Lab2-Pi` so fixtures can be written at any
		// depth below root.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	static String read(File root, String name) throws IOException {
		return Files.readString(new File(root, name).toPath());
	}

	/**
	 * Arguments come in pairs: an entry name at each even index, its text at the next; an odd
	 * count throws at `i+1`.
	 */
	static void zip(File f, String... nameText) throws IOException {
		f.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (int i = 0; i < nameText.length; i += 2) {
			out.putNextEntry(new ZipEntry(nameText[i]));
			out.write(nameText[i+1].getBytes());
		}
		// Closing writes the zip's central directory; without it `JarFile` could not open the
		// archive.
		out.close();
	}

	@Test
	public void mainWritesIndexAndStudentPages() throws Exception {
		File root = tmp.getRoot();
		// The index rows expected below, `[1,101,...]`, `[1,102,...]` and `[2,201,...]`, repeat
		// both numbers of each line here.
		write(root, "id101.txt", "1 101\n1 102\n2 201\n");
		write(root, "package/101/Lab2-Pi/Lab2-Pi-001-(05.00).jlab", "");
		// Two packages for 101; the larger score, 07.50, is the one expected as `[7.5,0]` in the
		// Lab2 column.
		write(root, "package/101/Lab2-Pi/Lab2-Pi-002-(07.50).jlab", "");
		// Id 999 is absent from `id101.txt`, so its package must not reach the index.
		write(root, "package/999/Lab2-Pi/Lab2-Pi-001-(09.00).jlab", "");
		String lab3 = "package/%s/Lab3-BrainAge/Lab3-BrainAge-999-(00.00).jlab";
		for (String id: new String[]{"101", "201"})
			zip(new File(root, String.format(lab3, id)),
				"TimeLapse-changes.log", "int t;\n$$1 k=10\n$$2 k=11,F7=1,F6=1,p=8,f=10\n",
				"SignFinder-changes.log", "int s;\n$$1 k=20\n",
				"Helper-changes.log", "int h;\n$$1 k=30\n");
		// A Lab3 package that is not a zip: `main` must report it on stderr and leave 102's row at
		// zeros.
		write(root, String.format(lab3, "102"), "not a zip");
		// An existing page for 101 with an `##ID##` field and a SRC block; the output must fill in
		// the id and replace the block with replay iframes.
		write(root, "web/101/Lab3-BrainAge/index.htm", "<html><head>\n</head>\n<body>\n<p>##ID##</p>\n"
				+ "<!-- ##BEGIN SRC## -->\n##JAVA##\nold source\n<!-- ##END SRC## -->\n</body></html>\n");
		// After copying to `J101`, this page must read exactly the same except that
		// `rgb(255,255,255)` becomes `#FFFFFF`.
		write(root, "web/201/Lab2-Pi/index.htm", "<p style='color:rgb(255,255,255)'>Pi</p>\n");
		for (String t: new String[]{"index-template.htm", "submit-template.htm"})
			Files.copy(new File("data", t).toPath(), new File(root, t).toPath());

		// Swaps stderr to capture the report for 102; `finally` restores it even if `main` throws.
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		try {
			JLabWeb.main(new String[]{root.getPath()});
		} finally {
			System.setErr(err);
		}
		assertTrue(errors.toString().contains("id = 102, jlab = "));

		String index = read(root, "index-id.htm");
		// `Lab1-BodySurface` has no package here, so the lab list and the maxima do not come only
		// from the fixtures.
		assertTrue(index.contains("var labNames = ['Lab1-BodySurface','Lab2-Pi','Lab3-BrainAge',"));
		assertTrue(index.contains("var maxPoints = ['10.0','10.0','10.0','10.0','10.0','15.0',"));
		assertTrue(index.contains("[1,101,[[0.0,0],[7.5,0],[8.0,3],[0.0,0],"));
		assertTrue(index.contains("[1,102,[[0.0,0],[0.0,0],[0.0,0],[0.0,0],"));
		assertTrue(index.contains("[2,201,[[0.0,0],[0.0,0],[8.0,3],[0.0,0],"));
		assertFalse(index.contains(",999,"));

		String replay = read(root, "J101/JPlay/jplay-101-Lab3-BrainAge-TimeLapse.htm");
		assertTrue(replay.contains("initJPlay('TimeLapse.java', [{time:10, code:[['I', 0, 'int t; ']]},"
				+ "{time:11, F7:1, F6:1, p:80.00, code:[]},]);"));
		assertTrue(new File(root, "J101/JPlay/jplay-201-Lab3-BrainAge-SignFinder.htm").exists());
		// `Helper-changes.log` is in the package, yet no replay page may exist for it.
		assertFalse(new File(root, "J101/JPlay/jplay-101-Lab3-BrainAge-Helper.htm").exists());

		String page = read(root, "J101/index-101-Lab3-BrainAge.htm");
		assertTrue(page.contains("<script>initJPlayGlobalView();</script>"));
		assertTrue(page.contains("<p>101</p>"));
		assertTrue(page.contains("id='ifr1' src='JPlay/jplay-101-Lab3-BrainAge-TimeLapse.htm'"));
		assertTrue(page.contains("id='ifr2' src='JPlay/jplay-101-Lab3-BrainAge-SignFinder.htm'"));
		// The old content between the SRC markers, `##JAVA##` included, must be gone.
		assertFalse(page.contains("old source") || page.contains("##JAVA##"));

		// 201 has no Lab3 page under `web`, so its page is built from a template headed with the
		// points.
		String fallback = read(root, "J101/index-201-Lab3-BrainAge.htm");
		assertTrue(fallback.contains("Lab3-BrainAge : 201 : 8.0 points"));
		assertTrue(fallback.contains("id='ifr2' src='JPlay/jplay-201-Lab3-BrainAge-SignFinder.htm'"));
		assertEquals("<p style='color:#FFFFFF'>Pi</p>\n", read(root, "J101/index-201-Lab2-Pi.htm"));
	}

	@Test
	public void getMaxPointTakesTheHighestPackageName() throws Exception {
		File lab = tmp.newFolder("Lab2-Pi");
		// An empty folder gives 0.
		assertEquals(0, JLabWeb.getMaxPoint("Lab2-Pi", lab), 0);
		// Only `.jlab` files named `Lab2-Pi-` plus a number count, so the `.txt`, the `Lab1-X`
		// file and the `notes` file are skipped; max(5.00, 8.25, 6.00) = 8.25.
		for (String f: new String[]{"Lab2-Pi-001-(05.00).jlab", "Lab2-Pi-002-(08.25).jlab",
				"Lab2-Pi-003-(06.00).jlab", "Lab2-Pi-004-(09.00).txt", "Lab1-X-001-(09.50).jlab", "Lab2-Pi-notes.jlab"})
			new File(lab, f).createNewFile();
		assertEquals(8.25, JLabWeb.getMaxPoint("Lab2-Pi", lab), 0);
	}

	@Test
	public void unjar1RefusesAnEntryOutsideDestDir() throws Exception {
		File jar = tmp.newFile("a.jlab");
		// `ZipOutputStream` accepts the `../` name, so the archive holds one entry inside `dest`
		// and one aimed at its parent.
		zip(jar, "../Evil-changes.log", "x", "sub/A-changes.log", "a");
		File dest = tmp.newFolder("dest");
		JarFile jarFile = new JarFile(jar);
		JLabWeb.unjar1(jarFile, jarFile.getJarEntry("sub/A-changes.log"), dest.getPath());
		assertEquals("a", read(dest, "sub/A-changes.log"));
		try {
			JLabWeb.unjar1(jarFile, jarFile.getJarEntry("../Evil-changes.log"), dest.getPath());
			fail("an entry outside destDir is written");
		} catch (IOException e) {
			assertFalse(new File(tmp.getRoot(), "Evil-changes.log").exists());
		}
		jarFile.close();
	}
}
