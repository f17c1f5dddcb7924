package net.bravevel.michaelmofa.rd_maven_plugin.rd;

import static net.bravevel.michaelmofa.rd_maven_plugin.Maven.click;
import static net.bravevel.michaelmofa.rd_maven_plugin.Maven.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bravevel.michaelmofa.rd_maven_plugin.util.MyTableTest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * multiPack against an SSH server on loopback that runs commands through /bin/sh on this machine.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RdMojoTest {
	private static final String HOST = "127.0.0.1";
	private static final String FINAL_NAME = "rd-test-sleeper";

	/** The deployed program: it runs until it is killed. */
	public static class Sleeper {
		/**
		 * Sleeping forever keeps the started process alive until it is stopped or killed.
		 */
		public static void main(String[] args) throws InterruptedException {
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	/**
	 * Static, so one directory with the remote files persists across all tests of the class.
	 */
	@TempDir
	static Path tmp;
	static SshServer sshd;
	static File inputDir;
	static File remote;
	/**
	 * Set by test 1 from the deploy output, then read by test 2 and by stop.
	 */
	static String pid;

	@BeforeAll
	static void start() throws Exception {
		// Puts the known_hosts written below and run()'s rd.properties under user.home.
		System.setProperty("user.home", tmp.toString());
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost(HOST);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey")));
		sshd.setPasswordAuthenticator((user, password, session) -> "rd".equals(user) && "secret".equals(password));
		sshd.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh"));
		// Each exec request runs as /bin/sh -c command on this machine.
		sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.start();
		PublicKey key = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
		File knownHosts = tmp.resolve(".ssh/known_hosts").toFile();
		// A bracketed host with a port is the known_hosts form for a non-default port.
		FileUtils.write(knownHosts, "[" + HOST + "]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key) + "\n", StandardCharsets.UTF_8);

		inputDir = tmp.resolve("target").toFile();
		File app = new File(inputDir, "app");
		FileUtils.write(new File(app, "conf/caiji.properties"), "greeting=hello\nname=app\n", StandardCharsets.UTF_8);
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Sleeper.class.getName());
		// The nested class RdMojoTest$Sleeper maps to .../rd/RdMojoTest$Sleeper.class, and only
		// this class goes into the jar.
		String entry = Sleeper.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(app, FINAL_NAME + ".jar")), manifest);
				InputStream in = RdMojoTest.class.getClassLoader().getResourceAsStream(entry)) {
			jar.putNextEntry(new JarEntry(entry));
			IOUtils.copy(in, jar);
		}
		remote = tmp.resolve("remote").toFile();
		remote.mkdirs();
	}

	@AfterAll
	static void stop() throws Exception {
		sshd.stop();
		// Kills the sleeper if test 2 did not.
		if (running(pid))
			new ProcessBuilder("kill", "-9", pid).start().waitFor();
	}

	private static Server server(String packageName) throws Exception {
		// greeting exists in the local conf and extra does not; test 1 expects the override
		// applied and extra absent.
		Map<String, String> conf = new HashMap<>();
		conf.put("greeting", "from-rd");
		conf.put("extra", "dropped");
		return set(new Server(), "host", HOST, "port", sshd.getPort(), "userName", "rd", "passWord", "secret",
				"path", remote.getAbsolutePath(), "packageName", packageName, "conf", conf);
	}

	private static RdMojo mojo(Server... servers) throws Exception {
		return set(new RdMojo(), "finalName", FINAL_NAME, "inputDir", inputDir, "dirName", "app",
				"defaultOperate", "none", "linuxServers", Arrays.asList(servers));
	}

	private static Properties picks() throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(tmp.resolve("rd.properties").toFile())) {
			p.load(in);
		}
		return p;
	}

	/** Runs multiPack with the last picks in rd.properties, presses the given boxes, then OK; returns what it printed. */
	private static String run(String lastPick, String... boxes) throws Exception {
		// Seeds HOST's last pick and a stale old.host entry, which test 1 expects to be dropped;
		// ISO-8859-1 matches what Properties.load(InputStream) reads.
		FileUtils.write(tmp.resolve("rd.properties").toFile(), HOST + "=" + lastPick + "\nold.host=stop\n", StandardCharsets.ISO_8859_1);
		RdMojo mojo = mojo(server("pkg"));
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The tee keeps the console visible while capturing, and autoflush fills out before it is
		// read.
		System.setOut(new PrintStream(new TeeOutputStream(console, out), true, "UTF-8"));
		ExecutorService build = Executors.newSingleThreadExecutor();
		try {
			// execute goes to a worker so this thread stays free to find and click the window.
			Future<?> done = build.submit(() -> {
				mojo.execute();
				return null;
			});
			MyTableTest window = null;
			while (window == null) {
				Thread.sleep(100);
				// Only a showing, unconfirmed window counts, so a window from an earlier run is
				// skipped; polling has no time limit.
				for (Frame f : Frame.getFrames())
					if (f instanceof MyTableTest && f.isShowing() && !((MyTableTest) f).isReady())
						window = (MyTableTest) f;
			}
			// Labels of forced-operation buttons, clicked before OK.
			for (String box : boxes)
				click(window, box);
			click(window, "确定");
			// Exceptions from execute surface here wrapped in ExecutionException, and a run over
			// two minutes gives TimeoutException.
			done.get(2, TimeUnit.MINUTES);
			window.dispose();
		} finally {
			build.shutdown();
			System.setOut(console);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean running(String pid) {
		try {
			// A live process has a non-empty /proc cmdline; a zombie's is empty and a missing file
			// throws, and both count as not running.
			return pid != null && Files.readAllBytes(new File("/proc/" + pid + "/cmdline").toPath()).length > 0;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	@Order(1)
	void deployPacksUploadsUnzipsAndStarts() throws Exception {
		// Lets the last assertion check that deploy removed it.
		new File(inputDir, "classes").mkdirs();
		PrintStream console = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Writing after run returns checks that the run did not close System.err, because text on
		// a closed stream would not arrive.
		System.setErr(new PrintStream(err, true, "UTF-8"));
		String out;
		try {
			out = run("deploy");
			System.err.print("still open");
		} finally {
			System.setErr(console);
		}
		assertTrue(err.toString("UTF-8").endsWith("still open"), err.toString("UTF-8"));

		// Captures the pid from the success line; for example, [pid=4242] gives 4242.
		Matcher m = Pattern.compile("服务器：" + HOST + " 已经部署完成\\[deploy\\]\\[pid=(\\d+)\\]").matcher(out);
		assertTrue(m.find(), out);
		pid = m.group(1);
		assertTrue(running(pid));
		assertTrue(new File(remote, "pkg.zip").exists());
		Properties conf = new Properties();
		try (InputStream in = new FileInputStream(new File(remote, "pkg/conf/caiji.properties"))) {
			conf.load(in);
		}
		// In the remote conf, greeting is overridden, name is kept and extra is not added, while
		// the local conf stays unchanged.
		assertEquals("from-rd", conf.getProperty("greeting"));
		assertEquals("app", conf.getProperty("name"));
		assertNull(conf.getProperty("extra"));
		assertTrue(FileUtils.readFileToString(new File(inputDir, "app/conf/caiji.properties"), StandardCharsets.UTF_8).contains("greeting=hello"));
		// Only the row pick for HOST survives in rd.properties, since old.host was dropped.
		assertEquals(Collections.singletonMap(HOST, "deploy"), picks());
		assertFalse(new File(inputDir, "classes").exists());
	}

	@Test
	@Order(2)
	void stopKillsTheProgramThenDeleteRemovesItsFiles() throws Exception {
		assertTrue(run("stop").contains("服务器：" + HOST + " 已经部署完成[stop]"));
		assertFalse(running(pid));
		// stop keeps the unzipped directory; delete then removes it and the zip.
		assertTrue(new File(remote, "pkg").exists());

		assertTrue(run("delete").contains("服务器：" + HOST + " 已经部署完成[delete]"));
		assertFalse(new File(remote, "pkg.zip").exists());
		assertFalse(new File(remote, "pkg").exists());
	}

	@Test
	@Order(3)
	void forcedOperationWinsOverTheRowPick() throws Exception {
		// Clicking none overrides the row's deploy pick, so nothing is uploaded, yet rd.properties
		// still records deploy.
		assertTrue(run("deploy", "none").contains("服务器：" + HOST + " 配置没有操作"));
		assertFalse(new File(remote, "pkg.zip").exists());
		assertEquals(Collections.singletonMap(HOST, "deploy"), picks());
	}

	@Test
	void configurationErrors() throws Exception {
		assertThrows(MojoExecutionException.class, () -> mojo().execute());
		assertThrows(MojoExecutionException.class, () -> set(mojo(server("pkg")), "dirName", "missing").execute());

		// Bad operate values return message text rather than throwing: blank, unknown, or two
		// comma-joined names.
		assertTrue(deploy(server("pkg"), " ").contains("操作<operate>设置错误，目前可选配置为"));
		assertTrue(deploy(server("pkg"), "restart").contains("操作<operate>设置错误，目前可选配置为"));
		assertTrue(deploy(server("pkg"), "start,stop").contains("目前只能配置其中一个"));
		// A blank package name throws instead.
		assertThrows(MojoExecutionException.class, () -> deploy(server(" "), "deploy"));
		// A directory without conf/caiji.properties makes upload throw.
		File noConf = new File(inputDir, "noconf");
		noConf.mkdirs();
		assertThrows(MojoExecutionException.class,
				() -> new DeployThread(server("pkg2"), FINAL_NAME, inputDir, "noconf", "upload", null).call());
	}

	/**
	 * Calls DeployThread directly, skipping the window.
	 */
	private static String deploy(Server server, String operate) throws Exception {
		return new DeployThread(server, FINAL_NAME, inputDir, "app", operate, null).call();
	}
}
