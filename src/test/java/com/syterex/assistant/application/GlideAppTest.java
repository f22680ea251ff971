/*
 * Writes an 8x8 PNG in memory and serves it over HTTP through AppHost on a local port. It then
 * binds that URL to an ImageView with ViewBindings.setImageFromUrl and polls until the view holds
 * a drawable.
 */
package com.syterex.assistant.application;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.syterex.assistant.AppHost;
import com.syterex.assistant.ui.ViewBindings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** An image url bound to a view loads through GlideApp into the view (from a server on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class GlideAppTest {
    @Test
    public void boundImageUrlLoadsIntoTheView() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = AppHost.serve(png.toByteArray());
        try {
            ImageView view = new ImageView(RuntimeEnvironment.getApplication());
            // The view is never attached to a window, so these layout params are the only size it
            // gives the image load.
            view.setLayoutParams(new ViewGroup.LayoutParams(64, 64));

            ViewBindings.setImageFromUrl(view, "http://127.0.0.1:" + server.getAddress().getPort() + "/art.png");

            // Polls up to 100 times at 100 ms each, about 10 s in all. It idles the main looper
            // each round so results posted back to the main thread are delivered, and stops as
            // soon as a drawable appears.
            for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(view.getDrawable());
        } finally {
            // Stop delay 0 frees the port at once, and the finally block does this even when the
            // assertion fails.
            server.stop(0);
        }
    }
}
