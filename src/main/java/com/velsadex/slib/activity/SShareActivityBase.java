/*
 * Base for pages that share a snapshot. onCreate sets the shared layout and hooks the share
 * button, and onPostCreate asks the subclass to fill the page through update() and the info line
 * through updateInfo(). On share, the subclass hides what should not appear and the page is drawn
 * to a bitmap, then shown again. The bitmap is saved as a PNG in the cache and offered through the
 * chooser as a FileProvider content URI.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.velsadex.slib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Share page: shows R.layout.activity_share, fills it through update() and updateInfo(), and
 * its share button sends the page as a PNG.
 */
public abstract class SShareActivityBase extends SActivityBase {
    private static final String TAG = "SShareActivityBase";
    private static final boolean DEBUG = false;

    public interface UpdateCallback {
        void onUpdated();
    }

    public interface UpdateInfoCallback {
        void doUpdate(String info);
    }

    protected abstract void update(UpdateCallback callback);

    protected abstract void updateInfo(UpdateInfoCallback callback);

    protected abstract void hideBeforeShare();

    protected abstract void showAfterShare();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        findViewById(R.id.slib_stb_share).setOnClickListener(v -> share());
    }

    /**
     * Filled after the subclass's onCreate, which reads its extras after super.onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The done callback does nothing here.
        update(() -> {});
        updateInfo(info -> ((TextView) findViewById(R.id.slib_tv_share_info)).setText(info));
    }

    private void share() {
        hideBeforeShare();
        View page = findViewById(R.id.slib_lay_share_page);
        // Measured size is 0 before the first layout pass; the decor view's size is used then.
        int width = page.getMeasuredWidth();
        int height = page.getMeasuredHeight();
        if (width == 0 || height == 0) {
            width = getWindow().getDecorView().getWidth();
            height = getWindow().getDecorView().getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        // Restored right after drawing, before the file work, so an IO failure still leaves the
        // page as it was.
        showAfterShare();

        File dir = new File(getCacheDir(), "slib_share");
        dir.mkdirs();
        // A fixed name, so each share overwrites the previous image.
        File file = new File(dir, "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            log("share: " + e);
            return;
        }

        // getUriForFile needs a FileProvider declared with this authority, the package name plus
        // .slib.fileprovider, whose paths cover the slib_share cache directory.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".slib.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.slib_activities_share)));
    }

    private static void log(String s) {
        if (DEBUG)
            Log.d(TAG, s);
    }
}
