/*
 * Extracts a zip archive into a folder and then tells JS unZipFolderResult(true). If extraction
 * fails, the exception propagates and JS gets no call. copy also writes OSS downloads to disk.
 */
package org.cocos2dx.javascript;

import java.io.*;
import java.util.zip.*;

public class ZipUtils {
    public static void UnZipFolder(String zipFileString, String outPathString) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFileString))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(outPathString, entry.getName());
                (entry.isDirectory() ? file : file.getParentFile()).mkdirs();
                // copy does not close the stream it reads, so the zip stays open for the next
                // entry.
                if (!entry.isDirectory()) copy(zip, file);
            }
        }
        AppActivity.evalJs("cc.esp.sdk.unZipFolderResult(true)");
    }

    static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }
}
