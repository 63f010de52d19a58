package org.bellalia.common.commands;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observer;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A file that crosses the side channel. Paths may start with BASEDIR, which each side replaces
 * with its own storage folder.
 */
public abstract class CommandFileTransfer extends CommandBase implements StreamCommand {
	private static final long serialVersionUID = 1L;
	public static final String BASEDIR = "BASEDIR";

	String srcPath;
	String destPath;
	/** The storage folder of the side that reads the file. */
	String srcBaseDir;
	long fileSize;
	String md5sum;
	/** The student the transfer is for, where the sender names one. */
	String studentID;

	/** Told of each write while the command itself goes out. */
	public transient Observer onWriteObserver = (observable, data) -> {
	};
	private transient InputStream openStream;

	public CommandFileTransfer() {
	}

	public CommandFileTransfer(String srcPath, String destPath) {
		this.srcPath = srcPath;
		this.destPath = destPath;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getStudentID() {
		return studentID;
	}

	public String getMd5sum() {
		return md5sum;
	}

	/** The source path on the side that reads the file, whose storage folder is baseDir. */
	public String getSourceFullPath(String baseDir) {
		srcBaseDir = baseDir;
		return sourcePath();
	}

	private String sourcePath() {
		return StringUtils.replace(srcPath, BASEDIR, srcBaseDir);
	}

	public String getDestinationFullPath(String baseDir) {
		return StringUtils.replace(destPath, BASEDIR, baseDir);
	}

	public long calcSize() {
		fileSize = new File(sourcePath()).length();
		return fileSize;
	}

	void calcMd5sum() throws IOException {
		try (InputStream in = getInputStream()) {
			md5sum = DigestUtils.md5Hex(in);
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		openStream = new FileInputStream(sourcePath());
		return openStream;
	}

	@Override
	public InputStream getInputStream(String path) throws IOException {
		getSourceFullPath(path);
		return getInputStream();
	}

	@Override
	public OutputStream getOutputStream(String path) throws IOException {
		File dest = new File(getDestinationFullPath(path));
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		return new FileOutputStream(dest);
	}

	@Override
	public long getStreamSize() {
		return fileSize;
	}

	/** Stops a transfer under way by closing the file it reads. */
	public Runnable getOnStop() {
		return () -> {
			try {
				if (openStream != null) {
					openStream.close();
				}
			} catch (IOException e) {
				// already closed
			}
		};
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [srcPath=" + srcPath + ", destPath=" + destPath + ", fileSize=" + fileSize + "]";
	}
}
