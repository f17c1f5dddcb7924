/*
 * Maven goal, bound to the package phase by default, that runs one threadClass task per configured
 * server on a fixed thread pool. The build fails when no servers are configured. Tasks are
 * submitted only when pathAndFile is absent or empty; the goal then waits for all of them and
 * prints each task's result.
 */
package net.bravevel.michaelmofa.rd_maven_plugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "util", defaultPhase = LifecyclePhase.PACKAGE)
public class UtilMojo extends AbstractMojo {
	@Parameter(property = "pathAndFile", required = false)
	private List<KeyValue> pathAndFile;
	@Parameter(property = "servers", required = true)
	private List<Server> servers;
	@Parameter(property = "commands", required = false)
	private List<String> commands;

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		if (servers == null || servers.size() <= 0) {
			throw new MojoExecutionException("[ERROR] 不存在服务器列表]");
		} else {
			// One thread per server, capped at 30. For example, 5 servers give 5 threads and 45
			// give 30.
			int threadNum = servers.size();
			if (threadNum >= 30) {
				threadNum = 30;
			}
			ExecutorService threadPool = Executors.newFixedThreadPool(threadNum);
			List<Future<String>> list = new ArrayList<Future<String>>();

			if (pathAndFile == null || pathAndFile.size() <= 0) {
				for (Server server : servers) {
					list.add(threadPool.submit(new threadClass(server)));
				}

				threadPool.shutdown();
				// shutdown lets queued tasks finish. Polling isTerminated every 50 ms blocks until
				// all tasks are done, so the future.get calls below return at once.
				while (!threadPool.isTerminated()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				System.out.println("\t|\n\t|\n\t|\n\tV");
				// Results print in submission order, which is the order of servers. A task that
				// threw prints a stack trace instead of its result.
				for (Future<String> future : list) {
					try {
						System.out.println(future.get());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
}
