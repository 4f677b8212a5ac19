// Stand-in for FileUtils of the trinea Android common library (not served): only the members the
// app calls.
package cn.trinea.android.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    private FileUtils() {
    }

    /** The file's text, or null when there is no readable file. */
    public static StringBuilder readFile(String filePath, String charsetName) {
        File file = new File(filePath);
        if (!file.isFile() || !file.canRead()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        try (Reader reader = new InputStreamReader(new FileInputStream(file), Charset.forName(charsetName))) {
            int n;
            while ((n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
        } catch (IOException e) {
            // A read error gives null in this stub, unlike the trinea library, which throws a
            // RuntimeException.
            return null;
        }
        return text;
    }

    /** Writes content (UTF-8), making missing parent folders; says whether it wrote. */
    public static boolean writeFile(String filePath, String content, boolean append) {
        if (filePath == null || content == null) {
            return false;
        }
        File file = new File(filePath);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes the file; true when nothing is left at path. */
    public static boolean deleteFile(String path) {
        if (path == null || path.isEmpty()) {
            return true;
        }
        File file = new File(path);
        // A folder with files in it is not deleted here, because delete() fails, unlike the trinea
        // library, which empties folders first.
        return !file.exists() || file.delete();
    }
}
