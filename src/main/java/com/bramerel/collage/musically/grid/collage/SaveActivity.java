/*
 * Displays an image decoded from a file path passed in the launching intent and a message naming
 * the folder it was saved to. A share button sends the file and a text through the system chooser.
 * Two boolean extras decide whether a banner and an interstitial are loaded through an AdManager,
 * which onDestroy releases.
 */
package com.bramerel.collage.musically.grid.collage;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import camera3d.water.effect.R;

import com.collage.frame.editor.common.ads.AdManager;
import com.collage.frame.editor.common.ads.AdPreferences;

import java.io.File;

/** Shows the saved image, where it was saved, and shares it. */
public class SaveActivity extends FragmentActivity {
    public AdManager adManager = new AdManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        // All values come from the launching intent's extras: imagePath, twitter_message, folder
        // and the two ad flags.
        Bundle extras = getIntent().getExtras();
        final String imagePath = extras.getString("imagePath");
        final String message = extras.getString("twitter_message");
        ((ImageView) findViewById(R.id.save_image)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
        ((TextView) findViewById(R.id.save_folder)).setText(
                getString(R.string.save_image_lib_image_saved_message, extras.getString("folder")));
        // The share intent points at the file with a file URI and adds the message as text, and
        // the chooser lets the user pick the receiving app.
        findViewById(R.id.save_share).setOnClickListener(v -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            share.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(share, "Share"));
        });
        // A missing flag reads as false, so an ad loads only when the caller asks for it.
        if (extras.getBoolean("should_show_ads")) {
            adManager.loadBanner(this, (LinearLayout) findViewById(R.id.save_banner), 1, AdPreferences.getBannerId(this));
        }
        if (extras.getBoolean("show_inter_ad")) {
            adManager.loadInterstitial(this, AdPreferences.getInterstitialId(this));
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the ads before the activity itself is torn down.
        adManager.destroy();
        super.onDestroy();
    }
}
