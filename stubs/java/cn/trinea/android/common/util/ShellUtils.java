// Stand-in for ShellUtils of the trinea Android common library (not served): runs a command
// through a shell (su when root is asked, else sh).
package cn.trinea.android.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ShellUtils {

    private ShellUtils() {
    }

    /**
     * Runs command in a shell and waits for it. result is the exit code (-1 when the shell can't
     * be started); the output is collected only when isNeedResultMsg.
     */
    public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
        if (command == null) {
            return new CommandResult(-1);
        }
        Process process;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
        } catch (IOException e) {
            return new CommandResult(-1);
        }
        try {
            // 命令从标准输入交给 shell, 然后退出
            OutputStream in = process.getOutputStream();
            in.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
            in.close();
            // 两个输出都要读完, 否则 shell 可能因管道满而挂住
            StreamReader out = new StreamReader(process.getInputStream());
            StreamReader err = new StreamReader(process.getErrorStream());
            out.start();
            err.start();
            int result = process.waitFor();
            out.join();
            err.join();
            if (!isNeedResultMsg) {
                return new CommandResult(result);
            }
            // In this stub the output keeps its line breaks, with only the ends trimmed, unlike
            // the trinea library, which appends the lines it reads with no separator.
            return new CommandResult(result, out.text(), err.text());
        } catch (IOException e) {
            return new CommandResult(-1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new CommandResult(-1);
        } finally {
            process.destroy();
        }
    }

    public static class CommandResult {
        /** exit code of the shell, -1 when it could not run */
        public int result;
        /** standard output, null when not asked for */
        public String successMsg;
        /** standard error, null when not asked for */
        public String errorMsg;

        public CommandResult(int result) {
            this.result = result;
        }

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    private static class StreamReader extends Thread {
        private final InputStream stream;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        StreamReader(InputStream stream) {
            this.stream = stream;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            try {
                int n;
                while ((n = stream.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // 进程结束时流被关闭, 已读到的保留
            }
        }

        String text() {
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        }
    }
}
