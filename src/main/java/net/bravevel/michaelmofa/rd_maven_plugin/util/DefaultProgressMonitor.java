/*
 * Prints SFTP upload progress to standard output. init stores the total size, each count call adds
 * the newly sent bytes to a running total and prints that total as a percentage of the size, and
 * end prints a completion line. init must run before count, because count divides by the size that
 * init stores.
 */
package net.bravevel.michaelmofa.rd_maven_plugin.util;

import com.jcraft.jsch.SftpProgressMonitor;

import java.math.BigDecimal;

class DefaultProgressMonitor implements SftpProgressMonitor {

    private BigDecimal max;
    private BigDecimal count = BigDecimal.ZERO;
    private String title;

    public DefaultProgressMonitor() {
    }

    public DefaultProgressMonitor(String title) {
        this.title = title;
    }

    @Override
    public void init(int op, String src, String dest, long max) {
        System.out.println("上传文件开始...");
        System.out.println("上传文件总大小：" + max);
        this.max = new BigDecimal(max);
    }

    @Override
    public void end() {
        System.out.println("上传文件完成...");
    }

    @Override
    public boolean count(long count) {
        this.count = this.count.add(new BigDecimal(count));
        // The ratio is rounded to three decimal places before scaling. For example, max 2000 with
        // a running total of 500 gives 0.250, which prints as 25.0%. Returning true lets the
        // transfer continue.
        System.out.println((title != null ? (title + ":") : "") + "进度" + this.count.divide(max, 3, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).doubleValue() + "%");
        return true;
    }
}
