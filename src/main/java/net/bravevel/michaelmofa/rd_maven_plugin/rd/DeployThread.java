/*
 * Deploys one configured server. It settles a single operation, and for upload or deploy it builds
 * a zip from a copy of a local directory whose conf/caiji.properties takes the server's conf
 * overrides. It then opens an SSH session through LinuxUtil and runs stop, delete,
 * upload-and-unzip and start in that fixed order, each only when the operation includes it.
 * deploy() reports remote failures as a returned message, while a blank packageName, a missing
 * properties file or a local copy or zip failure escapes as an exception. Each call changes
 * defaultOperate and dirName, so an instance suits one run.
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
import java.util.Set;
import java.util.concurrent.Callable;

import net.bravevel.michaelmofa.rd_maven_plugin.util.LinuxUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.selectors.FilenameSelector;

public class DeployThread implements Callable<String> {
    /**
     * This list is shown in every operation error message and is the text that the contains checks
     * below match against.
     */
    private static final String operates = "start,stop,delete,upload,deploy,none";
    private Server server;
    private String finalName;
    private File inputDir;
    private String dirName;
    private String defaultOperate;
    private String identicalOperate;
    /**
     * The start step sets this to the pid lookup result, and deploy appends it to the success
     * message; it stays null when start did not run.
     */
    String startPid = null;

    public DeployThread(Server server, String finalName, File inputDir, String dirName, String operate, String identicalOperate) {
        this.server = server;
        this.finalName = finalName;
        this.inputDir = inputDir;
        this.dirName = dirName;
        this.defaultOperate = operate;
        this.identicalOperate = identicalOperate;
    }

    @Override
    public String call() throws Exception {
        return this.deploy();
    }

    private String deploy() throws Exception {
        LinuxUtil lu = null;
        Project project = null;
        Zip zip = null;
        FileSet fileSet = null;
        FilenameSelector filenameSelector = null;

        String host = server.getHost();
        String userName = null;
        String passWord = null;
        String path = null;
        int port = 22;
        File properties = null;

        //操作方式 server属性中的operate可以单独配置
        //生效的优先级为：identicalOperate > server.operate > defaultOperate(operate)
        if (this.server.getOperate() != null && !"".equals(this.server.getOperate().trim())) {
            this.defaultOperate = this.server.getOperate().trim();
        }
        if (this.identicalOperate != null && !"".equals(this.identicalOperate.trim())) {
            this.defaultOperate = this.identicalOperate.trim();
        }
        // Example: defaultOperate "deploy", server operate " stop " and identicalOperate null
        // leave "stop" here.
        if (this.defaultOperate == null || "".equals(this.defaultOperate.trim())) {
            return String.format("[ERROR] 服务器：%s，操作<operate>设置错误，目前可选配置为：%s", host, operates);
        }
        this.defaultOperate = this.defaultOperate.trim();
        if (!operates.contains(this.defaultOperate)) {
            return String.format("[ERROR] 服务器：%s，操作<operate>设置错误，目前可选配置为：%s", host, operates);
        }
        // A comma list such as "stop,start" still passes the contains check above, so it is
        // rejected here.
        if (this.defaultOperate.split(",").length > 1) {
            return String.format("[ERROR] 服务器：%s，操作<operate>设置错误，目前只能配置其中一个：%s", host, operates);
        }
        if ("none".contains(defaultOperate)) {
            return "服务器：" + host + " 配置没有操作";
        }

        //打包的文件名称
        String destFileName = this.server.getPackageName();
        if (StringUtils.isBlank(destFileName)) {
            throw new MojoExecutionException("[ERROR] server.packageName配置不能为空");
        }
        // A packageName of "app" becomes "app.zip", and "app" then names both the local temp copy
        // and the remote directory that stop and start use.
        if (!destFileName.endsWith(".zip")) {
            destFileName += ".zip";
        }

        if ("upload,deploy".contains(defaultOperate)){
            System.out.println("[INFO] ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^打包文件：" + destFileName);

            //复制一个打包的目录
            String tempFileDirName = destFileName.replace(".zip", "");
            // The copy is named after the package, so the zip entries sit under that name and the
            // source directory's properties file is never rewritten; dirName is switched so the
            // properties path and the zip selector use the copy.
            FileUtils.copyDirectory(new File(this.inputDir, this.dirName), new File(this.inputDir, tempFileDirName));
            this.dirName = tempFileDirName;
            //再去修改其中的配置文件
            String propertiesPath = inputDir + "/" + dirName + "/conf/caiji.properties";
            properties = new File(propertiesPath);
            if (!properties.exists()) {
                throw new MojoExecutionException("[ERROR] 属性<propertiesPath>配置路径：" + propertiesPath + ",不存在");
            }
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(properties)) {
                p.load(in);
            } catch (Exception e) {
                e.printStackTrace();
                throw new MojoExecutionException("[ERROR] " + e.getMessage());
            }
            Set<Map.Entry<String, String>> entrySet = this.server.getConf().entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                // Only keys already present in the file are overridden, and conf keys the file
                // lacks are dropped.
                if (p.getProperty(entry.getKey()) != null) {
                    p.setProperty(entry.getKey(), entry.getValue());
                }
            }
            // Properties.store writes every entry back with a comment header, so the file's
            // original comments and order are not kept.
            try (FileOutputStream out = new FileOutputStream(properties)) {
                p.store(out, "更新properties属性");
            } catch (Exception e) {
                e.printStackTrace();
                throw new MojoExecutionException("[ERROR] " + e.getMessage());
            }

            //打成压缩包
            project = new Project();
            zip = new Zip();
            zip.setProject(project);
            zip.setDestFile(new File(inputDir, destFileName));
            fileSet = new FileSet();
            fileSet.setProject(project);
            fileSet.setDir(inputDir);
            filenameSelector = new FilenameSelector();
            // The pattern is taken relative to inputDir, so entries keep the dirName prefix and
            // unzipping into the remote path gives path/dirName.
            filenameSelector.setName(dirName + "/**/*");
            fileSet.addFilename(filenameSelector);
            zip.addFileset(fileSet);
            zip.execute();

            //删除temp文件
            FileUtils.deleteDirectory(new File(inputDir, tempFileDirName));
        }

        //用户信息
        userName = this.server.getUserName();
        //服务器登录密码
        passWord = this.server.getPassWord();
        //服务器登录ssh端口
        if (this.server.getPort() != 0) {
            port = this.server.getPort();
        }
        //服务器打包文件上传目录和解压目录
        path = this.server.getPath();

        try {
            System.out.println(host + "开始认证：" + userName);
            //链接服务器，鉴权
            lu = new LinuxUtil(host, userName, passWord, port);

            //先停止运行进程
            if ("stop,start,delete,upload,deploy".contains(defaultOperate)) {
                // Every remaining operation stops the process first, so upload and delete never
                // touch files of a running jar, and start restarts rather than adding a second
                // copy.
                this.stop(lu, path + "/" + destFileName.replace(".zip", ""));
            }

            //删除服务器上已存在的文件
            if ("delete,upload,deploy".contains(defaultOperate)) {
                this.delete(lu, path, destFileName);
            }

            //上传并解压文件
            if ("upload,deploy".contains(defaultOperate)) {
                // A failed upload or unzip returns its message at once, so start is skipped; the
                // finally block still closes the connection.
                try {
                    this.uploadAndUnzip(destFileName, path, lu, host);
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.getMessage();
                }
            }

            //开启远程服务器程序
            if ("start,deploy".contains(defaultOperate)) {
                try {
                    this.start(lu, host, path + "/" + destFileName.replace(".zip", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.getMessage();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // This also catches a failed LinuxUtil connection, so authentication errors come back
            // as a message rather than an exception.
            System.out.println("-------------------------服务器出错信息："+e.getMessage()+".\nCause:"+e.getCause());
            return "服务器：" + host + " 出错信息:" + e.getMessage()+"["+e.getCause()+"]";
        } finally {
            if (lu != null) {
                lu.close();
                lu = null;
            }
        }

        // Example: "服务器：host 已经部署完成[deploy][pid=1234]" when start found pid 1234.
        return "服务器：" + host + " 已经部署完成[" + defaultOperate + "]"+(startPid!=null?"[pid="+startPid+"]":"");
    }

    /**
     * Failures are logged and rethrown as a RuntimeException whose message deploy returns.
     */
    private void start(LinuxUtil lu, String host, final String path) throws IOException {
        String linuxCommend = null;
        try {
            linuxCommend = "setsid java -jar " + this.finalName + ".jar";
            List<String> commands = new ArrayList<>();
            // Both commands go to one exeShell call so that the jar starts inside the extracted
            // directory; setsid detaches it from the SSH session.
            commands.add("cd " + path);
            commands.add(linuxCommend);
            lu.exeShell(commands);

            //获取pid，以及打印相关信息
            Thread.sleep(1000);//等待程序启动
            startPid = lu.exeCmd("ps -ef | grep 'java -jar " + this.finalName + "'|grep -v grep|awk '{print $2}'|xargs");
            System.out.println("[INFO] 程序启动成功！" + host + "[" + linuxCommend + "]");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("[ERROR] 程序终止：");
            System.out.println("[ERROR] 服务器地址：" + host);
            System.out.println("[ERROR] 最后操作目录：" + path);
            throw new RuntimeException("服务器：" + host + " 启动程序出错[" + linuxCommend + "]");
        }
    }

    /**
     * The zip is uploaded beside the extraction target, and unzip -d path recreates path/<package
     * name>, the directory that start changes into.
     */
    private void uploadAndUnzip(String destFileName, String path, LinuxUtil lu, String host) throws Exception {
        String linuxCommend = null;
        //上传新文件
        System.out.println("[INFO] 正上传新文件：" + destFileName);
        // The local source is the zip written to inputDir by deploy, so this step needs the
        // packaging branch to have run in the same call.
        lu.uploadFile(this.inputDir + "/" + destFileName, path + "/" + destFileName);
        //解压缩
        try {
            linuxCommend = "unzip " + path + "/" + destFileName + " -d " + path;
            lu.exeCmd(linuxCommend);
            System.out.println("[INFO] 文件:" + destFileName + "解压成功");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("[ERROR] 文件:" + destFileName + "解压失败");
            System.out.println("[ERROR] 程序终止：");
            System.out.println("[ERROR] 服务器地址：" + host);
            System.out.println("[ERROR] 最后操作目录：" + path);
            throw new RuntimeException("服务器：" + host + " 解压程序失败[" + linuxCommend + "]");
        }
    }

    /**
     * Removes both the uploaded zip and its extracted directory; a failure is only printed, and
     * the completion line is printed either way.
     */
    private void delete(LinuxUtil lu, String path, String destFileName) {
        try {
            lu.exeCmd("rm -fr " + path + "/" + destFileName);
            lu.exeCmd("rm -fr " + path + "/" + destFileName.replace(".zip", ""));
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        System.out.println("[INFO] 文件" + destFileName + "已经删除");
    }

    /**
     * The process is found by its "java -jar finalName" command line, so any such process on the
     * host is matched whatever its directory.
     */
    private void stop(LinuxUtil lu, final String path) {
        String pid = null;
        try {
            // xargs joins several matching pids with spaces. No match gives an empty string.
            pid = lu.exeCmd("ps -ef | grep 'java -jar " + this.finalName + "'|grep -v grep|awk '{print $2}'|xargs");
            System.out.println("[INFO] 当前java程序pid:" + pid);
            // Integer.valueOf only lets a single numeric pid through to kill. An empty result or
            // several pids throw, and that is logged below without stopping the deployment.
            lu.exeCmd("kill -9 " + Integer.valueOf(pid));
            System.out.println("[INFO] pid:" + pid + "已经kill");
        } catch (Exception e1) {
            e1.printStackTrace();
            System.out.println("[ERROR] 程序查找java程序pid返回结果：" + pid + ",请分析原因(可能当前有多个【相同】的java程序同时运行，得到了多个pid)");
        }
    }
}
