/*
 * Deploys one server as a Callable that returns a status line. deploy settles on a single
 * operation, taking identicalOperate over the server's own setting and that over the constructor
 * default. For upload or deploy it builds a zip from a copy of the input folder, after writing the
 * server's conf values into that copy's conf/caiji.properties. It then opens one SSH connection
 * and one SFTP client and runs stop, delete, uploadAndUnzip and start in that fixed order, as the
 * operation requires. Every remote command goes through invok, which feeds a shell session and
 * collects its output. I/O, upload and start errors are returned as messages, while packaging
 * errors are thrown out of call().
 */
package net.bravevel.michaelmofa.rd_maven_plugin.rd;

import com.sshtools.j2ssh.FileTransferProgress;
import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.connection.ChannelOutputStream;
import com.sshtools.j2ssh.session.SessionChannelClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.selectors.FilenameSelector;

public class DeployThread123 implements Callable<String>{

	/**
	 * Allowed operations, used both for the substring validation in deploy and in its error
	 * messages.
	 */
	private final static String operates = "start,stop,delete,upload,deploy,none";
	private Server server;
	private String finalName;
	private File inputDir;
	private String dirName;
	/**
	 * deploy overwrites this with the resolved operation, and that value also appears in the final
	 * status line.
	 */
	private String defaultOperate;
	private String identicalOperate;
	
	public DeployThread123(Server server, String finalName, File inputDir,
			String dirName, String operate, String identicalOperate) {
		this.server = server;
		this.finalName = finalName;
		this.inputDir = inputDir;
		this.dirName = dirName;
		this.defaultOperate = operate;
		this.identicalOperate = identicalOperate;
	}

	@Override
	public String call() throws Exception {
		return deploy();
	}
	
	
	
	private String deploy() throws Exception{

		//声明下面需要用到的对象
		SshClient ssh = null;
		SftpClient sftpClient = null;
		Project project = null;
		Zip zip = null;
		FileSet fileSet = null;
		FilenameSelector filenameSelector = null;
		String host = server.getHost();
		String path = null;
		int port = 22;
		File properties = null;
		
		FileTransferProgress fls = new FileTransferProgress() {
			
			@Override
			public void started(long bytesTotal, String remoteFile) {
				
			}
			
			@Override
			public void progressed(long bytesSoFar) {

			}
			
			@Override
			public boolean isCancelled() {
				return false;
			}
			
			@Override
			public void completed() {
				System.out.println("completed");
			}
		};
		
		Map<String,String> invok = null;
		
		//如果存在配置级的操作，则执行配置级的操作，否则执行默认操作
		if(server.getOperate() != null && !"".equals(server.getOperate().trim())){
			defaultOperate = server.getOperate().trim();
		}
		
		//如果开关【强制使用一个操作】打开，则按此配置强制制定单项操作
		if(identicalOperate != null && !"".equals(identicalOperate.trim())){
			defaultOperate = identicalOperate.trim();
		}
		
		if(defaultOperate == null || "".equals(defaultOperate.trim()))	{
			return "[ERROR] 服务器："+host+"，操作<operate>设置错误，目前可选配置为："+operates;
		}
		defaultOperate = defaultOperate.trim();
		if(operates.contains(defaultOperate) == false){
			return "[ERROR] 服务器："+host+"，操作<operate>设置错误，目前可选配置为："+operates;
		}
		// "start,stop" is a substring of operates and so passes the contains check above;
		// splitting it gives two parts, so it is rejected here.
		if(defaultOperate.split(",").length > 1){
			return "[ERROR] 服务器："+host+"，操作<operate>设置错误，目前只能配置其中一个："+operates;
		}
		// "none" ends the task before any packaging or connection takes place.
		if("none".contains(defaultOperate)){
			return "服务器："+host+" 配置没有操作";
		}
		
		String destFileName = server.getPackageName();
		
		if(StringUtils.isBlank(destFileName)){
			throw new MojoExecutionException("[ERROR] server.packageName配置不能为空");
		}
		// A packageName of "svc" becomes "svc.zip", so the local zip, the remote file and the
		// extracted folder ("svc") all share one base name.
		if(!destFileName.endsWith(".zip")){
			destFileName += ".zip";
		}
		
		//如果只操作upload或者deploy，执行下面代码，打成zip包
		//创建zip文件
		if("upload,deploy".contains(defaultOperate)){
			
			System.out.println("[INFO] ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^打包文件："+destFileName);
			// For "svc.zip" the temporary folder is "svc", so the zip's top-level folder and the
			// remote folder that start later enters both carry the package name.
			String tempFileDirName = destFileName.replace(".zip", "");
			
			
			
			//将文件夹复制一个
			FileUtils.copyDirectory(new File(inputDir, dirName), new File(inputDir, tempFileDirName));
			
			//重新更改dirName为tempFileDirName
			dirName = tempFileDirName;
			
			
			
			//修改【工程目录/conf/caiji.properties】公共包（jar包和lib和data和conf ）的配置信息，这样就可以在同意代码下
			//使用不同的conf下的配置文件了，大大的方便的调试
			String propertiesPath = inputDir + "/" + dirName + "/conf/caiji.properties";
			// dirName now names the copy, so the properties file rewritten below belongs to the
			// copy and the source folder stays unchanged.
			properties = new File(propertiesPath);
			if(!properties.exists()){
				throw new MojoExecutionException("[ERROR] 属性<propertiesPath>配置路径：" + propertiesPath + ",不存在");
			}
			Properties p = new Properties();
			//将properties文件的配置信息读取到内存中
			try (FileInputStream in = new FileInputStream(properties)) {
				p.load(in);
			} catch (Exception e) {
				e.printStackTrace();
				throw new MojoExecutionException("[ERROR] "+ e.getMessage());
			}
			//修改属性
			Set<Map.Entry<String, String>> entrySet = server.getConf().entrySet();
			for(Map.Entry<String,String> entry:entrySet){
				// Only keys already present in caiji.properties are overwritten; conf entries
				// without a matching key are ignored.
				if(p.getProperty(entry.getKey()) != null){
					p.setProperty(entry.getKey(), entry.getValue());
				}
			}
			
			//将properties的修改保存到文件
			try (FileOutputStream out = new FileOutputStream(properties)) {
				// Properties.store rewrites the whole file in key=value form, so the file's
				// earlier comments and layout are lost.
				p.store(out, "更新properties属性");
			} catch (Exception e) {
				e.printStackTrace();
				throw new MojoExecutionException("[ERROR] "+ e.getMessage());
			}
			
			project = new Project();
			zip = new Zip();
			zip.setProject(project);
			// The zip is written into inputDir next to the folder, which is where uploadAndUnzip
			// reads it from.
			zip.setDestFile(new File(inputDir, destFileName));
			
			fileSet = new FileSet();
			fileSet.setProject(project);
			fileSet.setDir(inputDir);
			
			filenameSelector = new FilenameSelector();
			// The pattern is relative to inputDir, so every zip entry starts with the folder name,
			// and a remote unzip creates that folder.
			filenameSelector.setName(dirName + "/**/*");
			fileSet.addFilename(filenameSelector);
			
			
			
			zip.addFileset(fileSet);
			zip.execute();
			
			//删除创建的文件夹
			FileUtils.deleteDirectory(new File(inputDir, tempFileDirName));
		}
		
		
		String userName = server.getUserName();
		String passWord = server.getPassWord();
		// The server's port replaces the default of 22 set above.
		port = server.getPort();
		path = server.getPath();
			
		//首先创建SshClient
		ssh = new SshClient();

		try {
			// 连接Linux客户机
			ssh.connect(host, port);

			PasswordAuthenticationClient pass = new PasswordAuthenticationClient();

			pass.setUsername(userName);

			pass.setPassword(passWord);
			System.out.println("认证信息：" + userName + "=******");
			// 登录Linux客户机,返回码4表示登录成功
			int result = ssh.authenticate(pass);
			if (result != AuthenticationProtocolState.COMPLETE) {
				System.out.println("[INFO] 连接认证失败：" + host);
				return "服务器："+host+" 连接认证失败 XXXXXXXXXXXXXXXXXXXX";
			}
				

			sftpClient = ssh.openSftpClient();
			System.out.println("-------------------------连接Linux服务器" + host + "登录返回码：" + result);

			
			// Every operation that gets this far matches here, since "none" has already returned,
			// so the remote program is stopped first.
			if("stop,start,delete,upload,deploy".contains(defaultOperate)){
				//无论操作是start、delete、upload、deploy，都需要先停止远程的java程序
				stop(ssh, path, invok);
			}

			if("delete,upload,deploy".contains(defaultOperate)){
				//如果操作delete、upload、deploy，都需要先删除远程的文件
				delete(sftpClient, path, destFileName);
			}
			
			//将文件发送到远程目录
			if("upload,deploy".contains(defaultOperate)){
				// Turning the exception into a returned message still lets finally close both
				// connections, and the task result is then that message.
				try {
					uploadAndUnzip(destFileName, sftpClient, path, ssh, host);
				} catch (Exception e) {
					e.printStackTrace();
					return e.getMessage();
				}
			}

			if("start,deploy".contains(defaultOperate)){
				//启动远程java程序
				try {
					// Example: path "/opt/app" and "svc.zip" give "/opt/app/svc", the folder that
					// unzip created.
					start(ssh, sftpClient, host, path+"/"+destFileName.replace(".zip", ""));
				} catch (Exception e) {
					e.printStackTrace();
					return e.getMessage();
				}
			}


		
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(
					"-------------------------服务器出错信息："
					+ e.getMessage() + ".\n" + "Cause:" + e.getCause());
			return "服务器："+host+" 出错信息:" + e.getMessage() + "["+e.getCause()+"]";
		}finally {
			if(sftpClient != null && !sftpClient.isClosed()){
				sftpClient.quit();
				sftpClient = null;
			}
			if(ssh != null){
				ssh.disconnect();
				ssh = null;
			}
			
			
			
		}

		// Reached only when no earlier step returned an error message.
		return "服务器："+host+" 已经部署完成[" + defaultOperate + "]";
	}
	
	
	
	
	

	/**
	 * The path argument is the extracted folder, so the jar is looked up inside that folder.
	 * setsid starts java in a new session, which keeps it separate from the shell that invok ends
	 * with exit; it runs in the background with its output sent to /dev/null, so the shell's
	 * output ends and invok returns.
	 */
	private void start(SshClient ssh, SftpClient sftpClient, String host, String path) throws IOException {
		String linuxCommend = null;
		try {
			// With finalName "app" this runs "setsid java -jar app.jar > /dev/null 2>&1 &" inside
			// the extracted folder.
			linuxCommend = "setsid java -jar " + finalName + ".jar > /dev/null 2>&1 &";
			invok(ssh, path, linuxCommend);
			System.out.println("[INFO] 程序启动成功！" + host + "["+linuxCommend+"]");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("[ERROR] 程序终止：");
			System.out.println("[ERROR] 服务器地址："+host);
			System.out.println("[ERROR] 最后操作目录："+path);
			// The message carries the command, and deploy returns it as the task result.
			throw new RuntimeException("服务器："+host+" 启动程序出错["+linuxCommend+"]");
		}
	}

	private void uploadAndUnzip(String destFileName, SftpClient sftpClient, String path, 
			SshClient ssh, String host) throws Exception {
		String linuxCommend = null;
		System.out.println("[INFO] 正上传新文件："+ destFileName);
		// Reads the zip that deploy built in inputDir and writes it as path/destFileName on the
		// server.
		try (FileInputStream in = new FileInputStream(new File(inputDir, destFileName))) {
			sftpClient.put(in, path + "/" + destFileName);
		}
		try {
			
			// invok first changes to path, so the archive extracts there, where delete has already
			// removed the previous folder.
			linuxCommend = "unzip " + destFileName;
			invok(ssh, path, linuxCommend);
			System.out.println("[INFO] 文件:"+ destFileName +"解压成功");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("[ERROR] 文件:"+ destFileName +"解压失败");
			System.out.println("[ERROR] 程序终止：");
			System.out.println("[ERROR] 服务器地址："+host);
			System.out.println("[ERROR] 最后操作目录："+path);
			throw new RuntimeException("服务器："+host+" 解压程序失败["+linuxCommend+"]");
		}
	}

	private void delete(SftpClient sftpClient, String path, String destFileName) {
		// 删除该目录下的以前的文件(先删除该服务器上的原先版本)
		try {
			// The following removals use names relative to path.
			sftpClient.cd(path);
			sftpClient.rm(destFileName, true, true);
			//同时删除解压后的文件夹
			sftpClient.rm(destFileName.replace(".zip", ""), true, true);
		} catch (Exception e) {
			// Errors are only printed and the deploy carries on, so a first deploy with no earlier
			// files on the server is not stopped.
			System.out.println(e.getMessage());
		}
		System.out.println("[INFO] 文件"+destFileName + "已经删除");
	}

	private void stop(SshClient ssh, String path, Map<String, String> invok) {
		try {
			// xargs joins the pids with spaces. If two matching processes exist, for example
			// 123 and 456, the result is "123 456"; output that is not a single number makes
			// Integer.valueOf throw and lands in the catch below.
			invok = invok(ssh, path, "ps -ef | grep 'java -jar " + finalName
					+ "'|grep -v grep|awk '{print $2}'|xargs");
			String pid = invok.get("result").trim();
			System.out.println("[INFO] 当前java程序pid:" + pid);
			// A null path sends kill without a cd. With no matching process the pid is empty,
			// Integer.valueOf throws, and the catch prints the result instead.
			invok = invok(ssh, null, "kill -9 " + Integer.valueOf(pid));// 删除pid
			System.out.println("[INFO] pid:"+pid+"已经kill");
		} catch (Exception e1) {
			e1.printStackTrace();
			System.out.println("[ERROR] 程序查找java程序pid返回结果："
					+ StringUtils.trim(invok == null ? null : invok.get("result")) + ",请分析原因(可能当前有多个【相同】的java程序同时运行，得到了多个pid)");
		}
	}

	/**
	 * 
	 * 执行Linux命令
	 * 
	 * @param client
	 * 
	 * @param path
	 * 			是否需要先打开该文件，如果不需要就传null进来
	 * 
	 * @param command
	 * 
	 * @throws Exception
	 * 
	 */

	private Map<String, String> invok(SshClient client, String path, String command) throws Exception {
		// 创建一个会话通道
		SessionChannelClient session = client.openSessionChannel();
		// If startShell returns false the map stays empty, and a caller such as stop then gets
		// null for "result".
		Map<String, String> map = new HashMap<String, String>();
		// 启动Shell,这个方法只有在支持超级终端的sshd下才能生效，调试是打开linux的sshd服务
		if (session.startShell()) {
			// 获得输出流
			ChannelOutputStream outputStream = session.getOutputStream();
			// 输入命令，\n代表回车
			String commandTemp = null;
			// With a null path the command runs in the shell's starting directory.
			if(path == null){
				commandTemp = command+"\n";
			}else{
				commandTemp = "cd " + path + "\n"+ command+"\n";
			}
			// The command, and the exit that follows it, are both written before any output is
			// read, so the shell ends by itself and readLine below finally returns null.
			outputStream.write(commandTemp.getBytes());
			// 将输入流从内存刷新到媒体中去
			outputStream.flush();
			// 退出-注意这里会等待上一步输出数据流全部完成
			outputStream.write("exit\n".getBytes());
			// 将输入流从内存刷新到媒体中去
			outputStream.flush();
			// 输入流
			BufferedReader in = new BufferedReader(new InputStreamReader(session.getInputStream()));
			String line = null;
			// Each output line is kept with a trailing newline, so callers trim the result before
			// using it.
			StringBuffer sb = new StringBuffer();
			// 取得返回值
			while ((line = in.readLine()) != null) {
				sb.append(line).append("\n");
			}
			// 当前连接推送地Shell，返回成功以后会自动退出。
			// 关闭通道,等输入流彻底刷新完毕再关闭
			if (session != null) {
				session.close();
			}

			String result = sb.toString();
			map.put("result", result);
		}
		return map;
	}
}
