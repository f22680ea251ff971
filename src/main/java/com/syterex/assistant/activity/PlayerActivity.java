/*
 * Toggles an immersive full-screen mode on a player layout. Tapping the root layout or the button
 * hides the navigation and status bars, and tapping again brings them back. The fullscreen field
 * records which of the two states is showing.
 */
package com.syterex.assistant.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syterex.assistant.R;

public class PlayerActivity extends AppCompatActivity {
    private LinearLayout rootLayout;
    private boolean fullscreen = false;

    /**
     * ORs the hide flags into the current visibility so any other flags already set are kept.
     */
    private void hideSystemUi() {
        int flags =
                rootLayout.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        rootLayout.setSystemUiVisibility(flags);
    }

    /**
     * Clears only the three hide flags, leaving the layout flags set in onCreate in place.
     */
    private void showSystemUi() {
        int flags =
            rootLayout.getSystemUiVisibility()
            & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE);

        rootLayout.setSystemUiVisibility(flags);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        rootLayout = (LinearLayout) findViewById(R.id.mainLayout);
        rootLayout.setOnClickListener((view) -> {
            if (!fullscreen) {
                hideSystemUi();
            } else {
                showSystemUi();
            }

            fullscreen = !fullscreen;
        });

        final Button fab = (Button) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!fullscreen) {
                    hideSystemUi();
                } else {
                    showSystemUi();
                }

                fullscreen = !fullscreen;
            }
        });

        // Layout-stable and layout-fullscreen let content draw under the status bar, so the layout
        // does not shift when the bars hide and show.
        int flags =
            rootLayout.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                |  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        rootLayout.setSystemUiVisibility(flags);
    }
}
