package net.bravevel.michaelmofa.rd_maven_plugin.util;

/**
 * One entry of &lt;pathAndFile&gt;&lt;keyValue&gt;: a local file and its destination on the server.
 */
public class KeyValue {
	private String filePath;
	private String destPath;

	public String getFilePath() {
		return filePath;
	}

	public String getDestPath() {
		return destPath;
	}
}
