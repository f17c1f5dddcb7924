/*
 * Holds one Linux server's connection, remote directory, package name, operation and property
 * overrides as Maven configures them, and callers read it through getters.
 */
package net.bravevel.michaelmofa.rd_maven_plugin.rd;

import java.util.Map;

/**
 * One entry of &lt;linuxServers&gt;&lt;server&gt;; Maven fills the fields by their names.
 */
public class Server {
	private String host;
	private int port;
	private String userName;
	private String passWord;
	//上传和解压的目录
	private String path;
	private String packageName;
	private String operate;
	//覆盖conf/caiji.properties中已有的属性
	private Map<String, String> conf;

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public String getPath() {
		return path;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getOperate() {
		return operate;
	}

	/**
	 * The only setter, so operate is the only field that code can change after Maven has filled
	 * the object.
	 */
	public void setOperate(String operate) {
		this.operate = operate;
	}

	public Map<String, String> getConf() {
		return conf;
	}
}
