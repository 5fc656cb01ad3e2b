package kr.co.sysavan.sspatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File helpers of the patcher. */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Copies src to dest, destination first. Returns false on any I/O failure and never throws.
     */
    public static boolean copyFile(File dest, File src) {
        // Opening dest creates or truncates it. A failure partway through leaves it partly written
        // and returns false.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
