package com.syterex.assistant.application;

import static org.junit.Assert.assertTrue;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideAppTest {

    @Test
    public void requestsFromGlideAppKeepTheirGeneratedTypes() {
        GlideRequest<?> request = GlideApp.with(RuntimeEnvironment.getApplication())
                .asBitmap()
                .load("http://127.0.0.1/art.png")
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop();
        assertTrue(request.clone() instanceof GlideRequest);
    }
}
