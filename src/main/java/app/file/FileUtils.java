package app.file;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for files in the app's private internal storage, addressed by name only.
 */
public class FileUtils {

    public static void deleteFile(Context ctx, String fileName) {
        ctx.deleteFile(fileName);
    }

    public static boolean fileExists(Context ctx, String fileName) {
        File f = ctx.getFileStreamPath(fileName);
        return f.exists();
    }

    //Read data from file
    public static String readFile(Context ctx, String fileName) {

        try {

            // A missing file and a read error both return null.
            if (fileExists(ctx, fileName)) {

                StringBuilder sb = new StringBuilder();

                FileInputStream fis = ctx.openFileInput(fileName);
                InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                try (BufferedReader br = new BufferedReader(isr)) {
                    int c;
                    // Read character by character so line terminators are kept as written.
                    while ((c = br.read()) != -1) {
                        sb.append((char) c);
                    }
                }
                return sb.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    //Write data to the file
    public static void writeFile(Context ctx, String fileName, String data) {

        try {

            // The data is written to a temporary file that replaces the old file only once it is
            // complete. If writing fails, including for null data, the old file stays and the
            // error is only printed.
            FileOutputStream fos = ctx.openFileOutput(fileName + ".tmp", Context.MODE_PRIVATE);
            fos.write(data.getBytes());
            fos.close();

            if (fileExists(ctx, fileName)) {
                deleteFile(ctx, fileName);
            }
            ctx.getFileStreamPath(fileName + ".tmp").renameTo(ctx.getFileStreamPath(fileName));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
