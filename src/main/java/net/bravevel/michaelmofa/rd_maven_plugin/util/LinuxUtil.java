/*
 * Wraps one JSch SSH session to a host for running remote commands and uploading files. The
 * constructors store the credentials and connect at once. exeCmd, exeShell and the uploadFile
 * overloads each open their own channel on the shared session and disconnect that channel when
 * done, and close ends the session. Channel and transfer failures are logged rather than thrown,
 * and exeCmd returns null when they happen.
 */
package net.bravevel.michaelmofa.rd_maven_plugin.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxUtil {
	Logger logger = LoggerFactory.getLogger(LinuxUtil.class);
	private String host;
	private String userName;
	private String password;
	private int port;
	private JSch jsch;
	/**
	 * Set by connetc and used by every channel-opening method. close sets it to null, so those
	 * methods must only be called while it is connected.
	 */
	private Session session;

	/**
	 * @param host
	 *            服务器host
	 * @param userName
	 *            用户名
	 * @param password
	 *            密码
	 * @param port
	 *            端口，默认22
	 */
	public LinuxUtil(String host, String userName, String password, int port) throws Exception {
		this.host = host;
		this.userName = userName;
		this.password = password;
		this.port = port;
		// Connecting inside the constructor means a constructed instance is either connected or
		// the constructor threw.
		connetc();
	}

	/**
	 * @param host
	 *            服务器host
	 * @param userName
	 *            用户名
	 * @param password
	 *            密码
	 */
	public LinuxUtil(String host, String userName, String password) throws Exception {
		this(host, userName, password, 22);
	}

	/**
	 * Builds a fresh JSch, loads the user's known_hosts file and connects with password
	 * authentication. StrictHostKeyChecking is set to yes, so connect throws when the host's key
	 * is missing from that file or does not match it. Both failure points log the error and
	 * rethrow it.
	 */
	public void connetc() throws Exception {
		jsch = new JSch();
		try {
			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
			session = jsch.getSession(userName, host, port);
		} catch (JSchException e) {
			logger.error("连接服务器出错：" + host + ",错误信息：" + e.getMessage(), e);
			throw e;
		}
		session.setPassword(password);
		Properties config = new Properties();
		config.put("StrictHostKeyChecking", "yes");
		session.setConfig(config);
		try {
			session.connect();
		} catch (JSchException e) {
			logger.error("服务器session出错：" + host + ",错误信息：" + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * 单条命令执行
	 * 
	 * @param command
	 *            命令
	 * @return 命令执行的回显
	 */
	public String exeCmd(String command) {
		// A null or blank command returns null without opening a channel. This is the same result
		// as a failed run, so callers cannot tell the two apart.
		if (StringUtils.isBlank(command)) {
			logger.error("执行的命令不能为空");
			return null;
		}
		ChannelExec channelExec = null;
		try {
			channelExec = (ChannelExec) session.openChannel("exec");
		} catch (JSchException e) {
			logger.error("session获取exec channel出错：" + host);
			return null;
		}
		channelExec.setCommand(command);
		// No standard input is sent to the remote command.
		channelExec.setInputStream(null);
		// Stderr goes to the local console and is not part of the returned text; the channel
		// leaves System.err open when it closes.
		channelExec.setErrStream(System.err, true);
		InputStream in;
		BufferedReader reader = null;
		StringBuffer sb = new StringBuffer();
		try {
			channelExec.connect();
			in = channelExec.getInputStream();
			reader = new BufferedReader(new InputStreamReader(in));
			String buf = null;
			// The loop ends when the remote output stream closes. readLine strips line terminators
			// and nothing is inserted between lines, so output "a\nb\n" comes back as "ab".
			while ((buf = reader.readLine()) != null) {
				sb.append(buf);
			}
		} catch (Exception e) {
			logger.error("命令执行失败：" + e.getMessage(), e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
			// Runs on success and on failure, so the exec channel is released on every path that
			// opened it.
			channelExec.disconnect();
		}
		return sb.toString();
	}

	/**
	 * 多条命令执行
	 * 
	 * @param commands
	 */
	public void exeShell(List<String> commands) {
		// Writes each command as one line to an interactive shell through a pipe. It pauses 500 ms
		// after each line and another second after the last line, then disconnects. The shell's
		// output is neither read nor returned.
		Channel channel = null;
		try {
			// Only the first entry is checked for blankness; later blank entries are still sent as
			// empty lines.
			if (commands == null || commands.size() <= 0 || StringUtils.isBlank(commands.get(0).trim())) {
				throw new RuntimeException("命令不能为空");
			}

			channel = session.openChannel("shell");
			PipedInputStream pipeIn = new PipedInputStream();
			PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
			// The pipe must be set as the channel's input before connect. After that, whatever is
			// written to pipeOut reaches the remote shell.
			channel.setInputStream(pipeIn);
			channel.connect();
			for (String command : commands) {
				pipeOut.write((command + "\n").getBytes());
				Thread.sleep(500);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			logger.error("命令执行失败：" + e.getMessage(), e);
		} finally {
			// 关闭通道
			if (channel != null) {
				channel.disconnect();
			}
		}
	}

	/**
	 * model is passed to ChannelSftp.put as the transfer mode. Each call opens a new sftp channel
	 * and disconnects it in the finally block. Failures are only logged and the method returns
	 * normally, so callers cannot detect a failed upload.
	 */
	public void uploadFile(String srcFile, String desFile, SftpProgressMonitor monitor, int model) {
		ChannelSftp sftp = null;
		try {
			sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect();
			sftp.put(srcFile, desFile, monitor, model);
		} catch (JSchException e) {
			logger.error("session获取sftp channel出错：" + host);
			return;
		} catch (SftpException e) {
			logger.error("sftp 上传文件出错：" + host + ",file:" + srcFile, e);
			return;
		} finally {
			if (sftp != null) {
				sftp.disconnect();
				sftp = null;
			}
		}
	}

	public void uploadFile(String srcFile, String desFile, SftpProgressMonitor monitor) {
		// sftp协议上传
		uploadFile(srcFile, desFile, monitor, ChannelSftp.OVERWRITE);
	}

	public void uploadFile(String srcFile, String desFile) {
		// sftp协议上传显示进度
		String[] split = srcFile.split(Pattern.quote(File.separator));
		uploadFile(srcFile, desFile, new DefaultProgressMonitor(split[split.length - 1]));
	}

	/**
	 * Disconnects only if the session is still connected, then drops it. The instance cannot run
	 * commands again until connetc is called.
	 */
	public void close() {
		if (session.isConnected()) {
			session.disconnect();
		}
		session = null;
	}
}
