/*
 * Static helpers for text files in the app's private internal storage, reached through
 * Context.openFileInput and openFileOutput. A read returns the whole file as one string. A write
 * either replaces the file or appends to it, depending on the mode passed down to writeToFile.
 */
package lib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileFunc {
    /**
     * Returns null when the file cannot be opened or read. Otherwise every line ends with "\n", so
     * a file without a final newline gains one, and an empty file gives an empty string.
     */
    public static String getFileValue(String file, Context context_){
        String str = null;
        try{
            StringBuffer sb = new StringBuffer();

            FileInputStream fis = context_.openFileInput(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader buffreader = new BufferedReader(isr);

            String readString;

            while ((readString = buffreader.readLine()) != null ) {
                sb.append(readString);
                sb.append("\n");
            }

            buffreader.close();

            str = sb.toString();
        } catch (IOException e) {
        }

        return str;
    }

    public static boolean appendFileValue(String file, String str, Context context_){
        return writeToFile(file, str,  context_, Context.MODE_APPEND);
    }

    public static boolean setFileValue(String file, String str, Context context_){
        return writeToFile(file, str,  context_, Context.MODE_PRIVATE);
    }

    /**
     * Only MODE_PRIVATE (overwrite), MODE_APPEND and MODE_WORLD_WRITEABLE are accepted; any other
     * value returns false without touching the file. Text is written in the platform default
     * charset, and true means the string was written and flushed.
     */
    public static boolean writeToFile(String file, String str, Context context_, int method)
    {
        if(method != Context.MODE_PRIVATE && method != Context.MODE_APPEND && method != Context.MODE_WORLD_WRITEABLE)
            return false;
        try (FileOutputStream fos = context_.openFileOutput(file, method);
             OutputStreamWriter outputWriter=new OutputStreamWriter(fos)) {
            outputWriter.write(str);
            outputWriter.flush();

        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * The result of Context.deleteFile is dropped, so callers cannot tell whether a file existed.
     */
    public static void deleteFile(String name, Context context_){
        context_.deleteFile(name);
    }

}
