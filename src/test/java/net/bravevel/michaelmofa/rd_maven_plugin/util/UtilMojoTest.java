/*
 * Runs UtilMojo over three servers and checks its exact console output: a fixed arrow header, then
 * one line per server in list order.
 */
package net.bravevel.michaelmofa.rd_maven_plugin.util;

import static net.bravevel.michaelmofa.rd_maven_plugin.Maven.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilMojoTest {
	@TempDir
	Path tmp;

	/**
	 * Each server gets one file entry with destination /tmp, host h and user rd.
	 */
	private static Server server(String passWord, File file) throws Exception {
		KeyValue keyValue = set(new KeyValue(), "filePath", file.getPath(), "destPath", "/tmp");
		return set(new Server(), "host", "h", "userName", "rd", "passWord", passWord, "pathAndFile", Collections.singletonList(keyValue));
	}

	@Test
	void printsOneResultPerServerInOrder() throws Exception {
		File existing = tmp.resolve("caiji.properties").toFile();
		existing.createNewFile();
		File missing = tmp.resolve("missing.jar").toFile();
		// The servers are a complete one, one with a blank password, and one whose local file does
		// not exist.
		UtilMojo mojo = set(new UtilMojo(), "servers",
				Arrays.asList(server("secret", existing), server(" ", existing), server("secret", missing)));

		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			mojo.execute();
		} finally {
			System.setOut(console);
		}
		// A header of three tab-bar lines and a tab-V line comes first; then null for the first
		// server, the empty-field message for the blank password, and the absolute path of the
		// missing file.
		assertEquals("\t|\n\t|\n\t|\n\tV\nnull\n服务器的地址、用户名、密码不能为空\n服务器h配置上传文件：" + missing.getAbsolutePath() + "不存在\n",
				new String(out.toByteArray(), StandardCharsets.UTF_8));
	}
}
