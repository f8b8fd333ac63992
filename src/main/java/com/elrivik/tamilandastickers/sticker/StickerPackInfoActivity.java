/*
 * Shows a screen of pack details passed in as Intent extras: name, animated marker, tray icon and
 * up to four links. The tray icon is loaded through Glide from the sticker server with the auth
 * and udid headers. setupLink hides a row whose value is null or empty and otherwise makes it open
 * the value. Links open through startLink, which catches the case where no app can handle them.
 */
package com.elrivik.tamilandastickers.sticker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.elrivik.kada.R;

import device.DeviceInfo;
import util.ApiConfig;

/**
 * Shows a pack's tray icon and name and links to its publisher's website, e-mail, privacy policy
 * and licence (cf. the WhatsApp sample's StickerPackInfoActivity). A link that the pack does not
 * have is hidden.
 */
public class StickerPackInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_pack_info_activity);

        // Every value comes from extras, so any missing extra is null; the booleans default to
        // false.
        final String identifier = getIntent().getStringExtra("sticker_pack_id");
        final String trayIconFile = getIntent().getStringExtra("sticker_pack_tray_icon");
        final String website = getIntent().getStringExtra("sticker_pack_website");
        final String email = getIntent().getStringExtra("sticker_pack_email");
        final String privacyPolicy = getIntent().getStringExtra("sticker_pack_privacy_policy");
        final String licenseAgreement = getIntent().getStringExtra("sticker_pack_license_agreement");
        final String name = getIntent().getStringExtra("sticker_pack_name");
        final boolean animated = getIntent().getBooleanExtra("animated_sticker_pack", false);

        ((TextView) findViewById(R.id.info_pack_name)).setText(name);
        // The animated marker is visible only when the animated_sticker_pack extra is true.
        findViewById(R.id.info_animated_indicator).setVisibility(animated ? View.VISIBLE : View.GONE);

        ImageView trayIcon = findViewById(R.id.info_tray_icon);
        ApiConfig config = ApiConfig.getInstance();
        // All four values are needed to build the URL and headers; if any is null, no request is
        // made and the icon keeps whatever the layout gives it.
        if (config.authToken != null && config.baseUrl != null && identifier != null && trayIconFile != null) {
            // The URL has the same shape as the sticker grid's: base URL, then identifier, a slash
            // and the tray file name.
            String trayImage = config.baseUrl + identifier + "/" + trayIconFile;
            Glide.with(this).load(new GlideUrl(trayImage,
                    new LazyHeaders.Builder().addHeader("Authorization", config.authToken).addHeader("udid", DeviceInfo.getInstance().getUdid()).build()))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).error(R.drawable.sticker_error).into(trayIcon);
        }

        // The lambdas capture the final local strings, so each click opens the value that was
        // passed in when the screen was created.
        setupLink(findViewById(R.id.info_view_webpage), website, v -> launchWebpage(website));
        setupLink(findViewById(R.id.info_send_email), email, v -> launchEmailClient(email));
        setupLink(findViewById(R.id.info_privacy_policy), privacyPolicy, v -> launchWebpage(privacyPolicy));
        setupLink(findViewById(R.id.info_license_agreement), licenseAgreement, v -> launchWebpage(licenseAgreement));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(name);
        }
    }

    /**
     * TextUtils.isEmpty treats both null and "" as absent, so an empty link hides its row instead
     * of opening a blank target.
     */
    private static void setupLink(View view, String value, View.OnClickListener listener) {
        if (TextUtils.isEmpty(value)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(listener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action bar's up arrow does the same as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void launchEmailClient(String email) {
        // A mailto URI whose address part is the e-mail value, so that mail apps handle the
        // intent.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        // The address is also put in EXTRA_EMAIL, which some mail apps read instead of the URI.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        // The chooser lets the user pick a mail app; if none can handle it, startLink catches the
        // exception.
        startLink(Intent.createChooser(emailIntent, "Send email to"));
    }

    private void launchWebpage(String website) {
        // Uri.parse accepts any text; a value that no app can view fails in startLink and shows a
        // toast.
        startLink(new Intent(Intent.ACTION_VIEW, Uri.parse(website)));
    }

    private void startLink(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app found to open this link.", Toast.LENGTH_SHORT).show();
        }
    }
}
