/*
 * Stand-in for the device's image decoder on a file descriptor: ImageView.setImageURI (file and
 * content Uris) decodes through ImageDecoder.nCreate(FileDescriptor, length, ...), which the
 * Robolectric host's legacy ShadowImageDecoder lacks for SDK 31+, so the decoder came back null.
 * This shadow (listed under shadows= in robolectric.properties) keeps every other method of that
 * shadow and decodes the descriptor's bytes as a stream, as it does for streams.
 */
package host;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowImageDecoderFd extends ShadowImageDecoder {

    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
            throws IOException {
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }
}
