/*
 * Provides the Maven goal multiPack, which lets the user choose an operation per server in a table
 * window and then deploys to all configured servers in parallel. After validating the inputs it
 * fills the table from rd.properties in the user's home, keyed by host, and blocks until the
 * window reports ready. It saves the choices back to that file and submits one task per server to
 * a pool of at most 30 threads. Once the pool has finished it prints each result in submission
 * order, deletes inputDir/classes, and then throws the last recorded task exception, if any.
 */
package net.bravevel.michaelmofa.rd_maven_plugin.rd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.bravevel.michaelmofa.rd_maven_plugin.util.MyTableTest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * 标注的注解
 * phase是标注在哪一个maven执行节点的phase属性，标注在某些节点执行，例如install之类的，如果你把这个phase修改到compile上面，
 * 那么在compile的时候也会执行这个task
 * name 就是说你的task叫做什么
 * 
 * 属性注解
 * property是  -D 参数所指向的名字  defaultValue 是默认值
 */
@Mojo(name="multiPack", defaultPhase = LifecyclePhase.PACKAGE)
public class RdMojo extends AbstractMojo{

	@Parameter(property="finalName", defaultValue = "${project.build.finalName}")
	private String finalName;
	
	@Parameter(property="inputDir", required = true)
	private File inputDir;
	
	@Parameter(property = "dirName", required = true)
	private String dirName;
	
	@Parameter(property = "defaultOperate", required = true)
	private String defaultOperate;
	

	//强制使用该操作
	private String identicalOperate;
	
	@Parameter(property = "linuxServers", required = true)
	private List<Server> linuxServers;
	
	public void execute() throws MojoExecutionException, MojoFailureException{
		if(linuxServers == null || linuxServers.size() == 0)
			throw new MojoExecutionException("[ERROR] linuxServers配置不能为空");
		if(inputDir.exists() == false){
			inputDir.mkdirs();
			System.out.println("[WARNING 目录:"+inputDir.getAbsolutePath()+"不存在,已经创建成功]");
		}
		if(StringUtils.isBlank(dirName))
			throw new MojoExecutionException("[ERROR] dirName配置不能为空");
		File f = new File(inputDir, dirName);
		if(f.exists() == false)
			throw new MojoExecutionException("[ERROR] 目录:"+f.getAbsolutePath()+"不存在]");
		if(linuxServers == null || linuxServers.size() <= 0)
			throw new MojoExecutionException("[ERROR] 不存在服务器列表]");
		
		
		Properties p = new Properties();
		File pFile = new File(System.getProperty("user.home"), "rd.properties");
		try {
			if(pFile.exists() == false){
				// Creating an empty file means the first run loads no saved choices; any I/O error
				// is only printed, which also leaves the properties empty.
				pFile.createNewFile();
			}
			try (FileInputStream in = new FileInputStream(pFile)) {
				p.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		//-----------------------------------------------------------------选择需要执行的操作----------步骤1/4--------------------
		Object[][] data = new Object[linuxServers.size()][9];
		String[] title = new String[] { "序号", "服务器", "none", "stop", "start", "delete", "upload", "deploy", "进度" };
		
		String op = null;
		Server s = null;
		for(int i = 0; i < linuxServers.size(); i++){
			s = linuxServers.get(i);
			op = p.getProperty(s.getHost().trim());
			op = StringUtils.isBlank(op)?"none":op;//如果为空就设置为none
			data[i][0] = i+1;
			data[i][1] = s.getHost().trim();
			// A saved "deploy" marks column 7 as true; a host with nothing saved gets "none",
			// which marks column 2.
			for(int j = 2; j <= 7; j++){
				if(title[j].equals(op)){
					data[i][j] = true;
				}else{
					data[i][j] = false;
				}
			}
			data[i][8] = 0;
		}
		
		MyTableTest frame = new MyTableTest(data, title);
		// Polls every 100 ms, so the build waits here until the user confirms the window.
		while(true){
			if(frame.isReady()){
				break;
			}else{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		this.identicalOperate = frame.getIsEnforce();
		// Clearing first means hosts that are no longer configured drop out of the saved file.
		p.clear();
		Map<String, String> serverList = frame.getServerList();
		for(Server serverItem:linuxServers){
			serverItem.setOperate(serverList.get(serverItem.getHost()));
			p.setProperty(serverItem.getHost(), serverItem.getOperate());
		}
		try (FileOutputStream out = new FileOutputStream(pFile)) {
			p.store(out, "update operate(更新操作)");
		} catch (IOException e) {
			e.printStackTrace();
		}
		//-----------------------------------------------------------------选择需要执行的操作----------步骤4/4--------------------
		
		int serversNum = linuxServers.size();
		// Example: 45 servers give 30 threads, and the other 15 tasks wait in the pool's queue.
		if(serversNum >= 30){
			serversNum = 30;
		}
		ExecutorService threadPool = Executors.newFixedThreadPool(serversNum);
		List<Future<String>> list = new ArrayList<Future<String>>();
		for(Server server : linuxServers){
			list.add(threadPool.submit(new DeployThread(server, finalName, 
					inputDir, dirName, defaultOperate, identicalOperate)));
		}
		
		// shutdown still lets queued tasks run; the loop polls every 50 ms until all have ended,
		// so future.get below does not wait.
		threadPool.shutdown();
		while(threadPool.isTerminated() == false){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		System.out.println("\t|\n"
				+ "\t|\n"
				+ "\t|\n"
				+ "\tV");
		
		// Only the last failing task's exception is kept, and it is thrown after the classes
		// folder has been deleted.
		MojoExecutionException failure = null;
		for(Future<String> future:list){
			try {
				System.out.println(future.get());
			} catch (Exception e) {
				e.printStackTrace();
				failure = new MojoExecutionException(e.getMessage(), e);
			}
		}
		
		
		try {
			FileUtils.deleteDirectory(new File(inputDir , "classes"));
			System.out.println("删除目录classes,防止本地运行用的是服务器的配置文件");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(failure != null)
			throw failure;
	}

}
