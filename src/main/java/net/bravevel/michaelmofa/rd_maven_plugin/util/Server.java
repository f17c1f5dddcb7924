package net.bravevel.michaelmofa.rd_maven_plugin.util;

import java.util.List;

/**
 * One entry of &lt;servers&gt;&lt;server&gt;; Maven fills the fields by their names.
 */
public class Server {
	private String host;
	private String userName;
	private String passWord;
	private List<KeyValue> pathAndFile;

	public String getHost() {
		return host;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public List<KeyValue> getPathAndFile() {
		return pathAndFile;
	}
}
