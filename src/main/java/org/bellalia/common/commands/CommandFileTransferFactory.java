/*
 * Unpacks a received zip archive into a folder, logging any error and reporting success as a
 * boolean.
 */
package org.bellalia.common.commands;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work on files that arrived by a transfer.
 */
public class CommandFileTransferFactory {
	static Logger log = LoggerFactory.getLogger(CommandFileTransferFactory.class);

	/**
	 * Extracts the zip file into destDir, deleting the zip afterwards when deleteZip is set.
	 * Entries that would land outside destDir are skipped.
	 */
	public static boolean extractZip(String zipPath, String destDir, boolean deleteZip, CommandFileTransfer command) {
		File dest = new File(destDir);
		try (ZipFile zip = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(dest, entry.getName());
				if (!out.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) {
					log.warn("skipping zip entry outside the destination: " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Archives need not list their folders as entries, so each file's parent folder is
				// created here.
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
					IOUtils.copy(in, os);
				}
			}
		} catch (IOException e) {
			log.error("extracting " + zipPath + " for " + command, e);
			return false;
		}
		// The zip is deleted only after every entry has been read. On an IOException false is
		// returned, the zip is kept, and files already written stay in place.
		if (deleteZip) {
			new File(zipPath).delete();
		}
		return true;
	}
}
