/*
 * Stores and looks up JPEG images in the app's internal files directory. saveToSdCard,
 * checkifImageExists and remove append ".jpg" to the name they are given. getImage uses the name
 * exactly as passed, so its callers must include the extension.
 */
package lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

//Helper class to deal with reading and writing of image files
public class ImageStorage {

    /**
     * Returns "success" only when a new file was written. It returns null if the file already
     * exists, since it is never overwritten, or if writing throws, in which case the stack trace
     * is printed.
     */
    public static String saveToSdCard(Bitmap bitmap, String filename, Context context) {

        String stored = null;

        File file = new File(context.getFilesDir(), filename + ".jpg");

        if (!file.exists()) {

            try {
                FileOutputStream out = new FileOutputStream(file);
                // JPEG quality 90 on a 0 to 100 scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
                stored = "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return stored;
    }

    public static File getImage(String imagename, Context context) {

        File mediaImage = null;

        try {
            File filepath = context.getFilesDir();
            mediaImage = new File(filepath.getPath() + "/" + imagename);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mediaImage;

    }

    public static boolean checkifImageExists(String imagename, Context context) {
        Bitmap b = null;
        // Existence is judged by decoding, so a file that exists but is not a decodable image
        // gives false.
        File file = ImageStorage.getImage(imagename + ".jpg", context);
        String path = file.getAbsolutePath();

        if (path != null) {
            b = BitmapFactory.decodeFile(path);
        }

        return (b != null && !b.equals(""));
    }

    public static boolean remove(String imagename, Context context) {
        boolean deleted = false;

        try {
            File file = ImageStorage.getImage(imagename + ".jpg",context);
            String path = file.getAbsolutePath();

            if (path != null) {
                // Gives false when the file is missing or cannot be deleted; exceptions are
                // swallowed and also give false.
                deleted = file.delete();
            }
        } catch (Exception e) {

        }

        return deleted;
    }
}
