/*
 * Extracts a zip archive, read from a file path or from a given stream, into a target folder that
 * is created when the object is built. Entries whose resolved path falls outside that folder are
 * skipped. unzip returns true after the whole archive is written, and only then deletes a source
 * file. On any exception it logs, closes the streams and returns false, leaving the files already
 * written in place.
 */
package com.galletra.androidlib.downloader;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class XozUnzipper {

	private String mZipFile;
	private String mLocation;
	private InputStream mInputStream;

	public XozUnzipper(InputStream inputStream, String location) {
		mZipFile = null;
		mInputStream = inputStream;
		mLocation = location;

		// Creates the target folder itself ahead of extraction; the result of mkdirs is not
		// checked.
		_dirChecker("");
	}

	public XozUnzipper(String zipFile, String location) {
		mZipFile = zipFile;
		mInputStream = null;
		mLocation = location;

		_dirChecker("");
	}

	private void _dirChecker(String dir) {
		File f = new File(mLocation + "/" + dir);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

	public boolean unzip() {
		ZipInputStream zin = null;
		FileOutputStream fout = null;
		try {

			if (mZipFile != null) {
				mInputStream = new FileInputStream(mZipFile);
			}

			// This only logs; execution goes on, and an error from the missing stream ends in the
			// catch block.
			if (mInputStream == null) {
				Log.e("Decompress", "Stream is empty");
			}

			zin = new ZipInputStream(mInputStream);
			ZipEntry ze = null;

			// The trailing separator matters: for a root of /data/out, a path /data/out2/x would
			// pass a bare startsWith check but fails against /data/out/.
			String rootPath = new File(mLocation).getCanonicalPath()
					+ File.separator;

			while ((ze = zin.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					// a folder entry outside the target directory is skipped like a file below
					if (new File(mLocation, ze.getName()).getCanonicalPath().startsWith(rootPath)) {
						_dirChecker(ze.getName());
					}
				} else {
					String filename = ze.getName();
					// For "a/b/c.png" this gives the folder "a/b/" and the name "c.png"; for
					// "c.png", lastIndexOf returns -1, so the folder is "" and the name is the
					// whole string.
					String filenamePath = filename.substring(0,
							filename.lastIndexOf("/") + 1);
					String filenameAbsolute = filename.substring(filename
							.lastIndexOf("/") + 1);

					String location = mLocation.concat("/" + filenamePath);
					File path = new File(location, filenameAbsolute);

					// skip entries that would be written outside the target directory
					if (!path.getCanonicalPath().startsWith(rootPath)) {
						zin.closeEntry();
						continue;
					}

					// an archive need not hold its folders as entries of their own
					_dirChecker(filenamePath);
					fout = new FileOutputStream(
							path.getAbsolutePath());

					// read returns -1 at the end of the current entry, not of the archive, so each
					// entry is copied in 4 KiB chunks until its own end.
					byte[] buffer = new byte[1024 * 4];
					int count = zin.read(buffer);
					while (count != -1) {
						fout.write(buffer, 0, count);
						count = zin.read(buffer);
					}

					zin.closeEntry();
					fout.close();

				}

			}
			zin.close();
			// Only a file source is deleted; a caller's stream is just closed through zin.
			if (mZipFile != null) {
				new File(mZipFile).delete();
			}
			return true;
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
			// a failed entry's file and the archive are closed as well
			try {
				if (fout != null) {
					fout.close();
				}
				if (zin != null) {
					zin.close();
				}
			} catch (IOException ex) {
			}
		}

		return false;
	}
}
