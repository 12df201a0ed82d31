/*
 * Robolectric tests for XozUnzipper, run on zip archives written into a temporary folder. They
 * cover extraction of nested folders and files, and show the archive is deleted only after a
 * successful extraction from a path. Entries whose names climb out of the target folder are
 * skipped. Truncated, missing or null input gives false.
 */
package com.galletra.androidlib.downloader;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XozUnzipperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// name, content pairs; a null content makes a folder entry
	File zip(String name, String... e) throws IOException {
		File z = new File(tmp.getRoot(), name);
		try (ZipOutputStream o = new ZipOutputStream(new FileOutputStream(z))) {
			// Steps by two through the varargs, taking each name with the content that follows it.
			for (int i = 0; i < e.length; i += 2) {
				o.putNextEntry(new ZipEntry(e[i]));
				if (e[i + 1] != null) o.write(e[i + 1].getBytes());
			}
		}
		return z;
	}

	File dir(String name) {
		return new File(tmp.getRoot(), name);
	}

	String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void extractsAndDeletes() throws Exception {
		// n/o/p.txt comes with no folder entries, so the unzipper must create its parent folders
		// itself.
		File z = zip("a.zip", "d/", null, "d/e/", null, "d/e/f.txt", "F", "g.txt", "G", "n/o/p.txt", "P");
		assertTrue(new XozUnzipper(z.getPath(), dir("out/x").getPath()).unzip());
		assertEquals("F", read(new File(dir("out/x"), "d/e/f.txt")));
		assertEquals("P", read(new File(dir("out/x"), "n/o/p.txt")));
		assertEquals("G", read(new File(dir("out/x"), "g.txt")));
		// Opened from a path, the archive is deleted after a successful extraction.
		assertFalse(z.exists());
		z = zip("b.zip", "h.txt", "H");
		assertTrue(new XozUnzipper(new FileInputStream(z), dir("s").getPath()).unzip());
		assertEquals("H", read(new File(dir("s"), "h.txt")));
		// Opened from a stream, the source file stays in place.
		assertTrue(z.exists());
	}

	@Test
	public void skipsEntriesOutside() throws Exception {
		dir("out2").mkdir();
		// Each of the first three names climbs out of out with "..": to a folder beside it, to a
		// file beside it, and into the sibling out2. Only ok.txt belongs inside.
		File z = zip("a.zip", "../up/", null, "../up.txt", "U", "../out2/s.txt", "S", "ok.txt", "K");
		assertTrue(new XozUnzipper(z.getPath(), dir("out").getPath()).unzip());
		assertEquals("K", read(new File(dir("out"), "ok.txt")));
		// dir resolves against the temp root, the parent of out, so these are exactly where the
		// escaping entries would have landed.
		assertFalse(dir("up.txt").exists() || dir("out2/s.txt").exists() || dir("up").exists());
	}

	@Test
	public void brokenZipFails() throws Exception {
		File z = zip("a.zip", "f.txt", "hello hello hello hello");
		// Keeps only the first 40 bytes, cutting the archive short inside its first entry, so
		// reading it must fail.
		Files.write(z.toPath(), Arrays.copyOf(Files.readAllBytes(z.toPath()), 40));
		assertFalse(new XozUnzipper(z.getPath(), dir("out").getPath()).unzip());
		// A failed extraction leaves the archive where it was.
		assertTrue(z.exists());
		assertFalse(new XozUnzipper(dir("none.zip").getPath(), dir("out").getPath()).unzip());
		assertFalse(new XozUnzipper((InputStream) null, dir("out").getPath()).unzip());
	}
}
