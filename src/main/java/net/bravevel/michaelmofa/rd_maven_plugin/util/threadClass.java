/*
 * Validates one server's upload settings as a Callable task, returning null when they pass or a
 * message describing the first failed check.
 */
package net.bravevel.michaelmofa.rd_maven_plugin.util;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

class threadClass implements Callable<String>{
	private final Server server;
	public threadClass(Server server) {
		this.server = server;
	}
	@Override
	public String call() throws Exception {
		String result = null;
		// isBlank counts null, empty and whitespace-only values as missing.
		if(StringUtils.isBlank(server.getHost()) 
				|| StringUtils.isBlank(server.getUserName())
				|| StringUtils.isBlank(server.getPassWord())){
			result = "服务器的地址、用户名、密码不能为空";
		}else{
			List<KeyValue> pathAndFile = server.getPathAndFile();
			if(pathAndFile != null && pathAndFile.size()>0){
				File filePath = null;
				File destPath = null;
				// Each missing source file overwrites the message, so with several missing, the
				// last one is reported.
				for (KeyValue keyValue : pathAndFile) {
					filePath = new File(keyValue.getFilePath());
					destPath = new File(keyValue.getDestPath());
					if(!filePath.exists()){
						result = "服务器"+server.getHost()+"配置上传文件："+filePath.getAbsolutePath()+"不存在";
					}
				}
			}
		}
		return result;
	}
}
