/*
 * Binds one entry of an author's works list from an SPdtInfo. setupView shows its name, its brief
 * and a rounded logo loaded with Glide, and wires the item body and both action buttons to a
 * single onClick in the EventHandler. Only one of the two buttons is shown, chosen by the app
 * channel that SAppInfo reports.
 */
package com.velsadex.slib.activity;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;

class SAuthorsWorksItem extends SListViewItem {
    private static final String TAG = "SAuthorsWorksItem";
    private static final boolean DEBUG = false;
    static final int ITEM_TYPE_NORMAL = 1;

    /**
     * Set once in the constructor. It may be null, in which case no text or logo is bound.
     */
    private final SAuthorsWorksActivity.SPdtInfo mInfo;

    private EventHandler mEventHandler;

    public interface EventHandler {
        void onClick(SAuthorsWorksItem item);
    }

    public SAuthorsWorksItem(SAuthorsWorksActivity.SPdtInfo info) {
        ViewType = ITEM_TYPE_NORMAL;
        mInfo = info;
    }

    public static SparseIntArray getLayoutResMap() {
        SparseIntArray arr = new SparseIntArray();
        arr.put(ITEM_TYPE_NORMAL, R.layout.slib_item_authors_works_unit);
        return arr;
    }

    public SAuthorsWorksActivity.SPdtInfo getInfo() { return mInfo; }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    @Override
    public void setupView(View view) {
        if (view != null) {
            View layBody = view.findViewById(R.id.slib_lay_item_body);
            if (layBody != null) {
                // The body and both buttons share the same callback, so a tap on any of them
                // triggers the same action.
                layBody.setOnClickListener(v -> {
                    if (mEventHandler != null)
                        mEventHandler.onClick(SAuthorsWorksItem.this);
                });
            }

            View stbBtn = view.findViewById(R.id.slib_stb_item_btn);
            if (stbBtn != null) {
                stbBtn.setOnClickListener(v -> {
                    if (mEventHandler != null)
                        mEventHandler.onClick(SAuthorsWorksItem.this);
                });
            }

            View sibBtn = view.findViewById(R.id.slib_sib_item_btn);
            if (sibBtn != null) {
                sibBtn.setOnClickListener(v -> {
                    if (mEventHandler != null)
                        mEventHandler.onClick(SAuthorsWorksItem.this);
                });
            }

            // Visibility is set only when both buttons exist. A channel equal to "Play" shows the
            // stb button; any other channel shows the sib button.
            if (stbBtn != null && sibBtn != null) {
                if (SAppInfo.getChannel(view.getContext()).equals("Play")) {
                    stbBtn.setVisibility(View.VISIBLE);
                    sibBtn.setVisibility(View.GONE);
                } else {
                    stbBtn.setVisibility(View.GONE);
                    sibBtn.setVisibility(View.VISIBLE);
                }
            }

            if (mInfo != null) {
                TextView tvName = view.findViewById(R.id.slib_tv_item_name);
                if (tvName != null)
                    tvName.setText(mInfo.name);

                TextView tvBrief = view.findViewById(R.id.slib_tv_item_brief);
                if (tvBrief != null)
                    tvBrief.setText(mInfo.brief);

                ImageView ivLogo = view.findViewById(R.id.slib_iv_item_logo);
                // The URL is the base that SAppInfo.getResUrl returns for this logo, with the logo
                // name appended.
                String logoUrl = SAppInfo.getResUrl(view.getContext(), mInfo.logo) + mInfo.logo;
                RequestOptions options = new RequestOptions();
                ArrayList<Transformation<Bitmap>> transformations = new ArrayList<>();
                // Corner radius of 10 dp, converted to pixels by SScreen.dp2Px.
                transformations.add(new RoundedCorners(SScreen.dp2Px(10.0f)));
                options = options.transform(new MultiTransformation<>(transformations));
                // A Glide failure is caught so the rest of the binding still runs; it is logged
                // only when DEBUG is true.
                try {
                    Glide.with(view.getContext())
                            .load(logoUrl)
                            .apply(options)
                            .into(ivLogo);
                } catch (Exception e) {
                    log("Glide Exception: " + e);
                }
            }
        }
    }

    /**
     * Writes to logcat under TAG only when DEBUG is true; with DEBUG false every call does
     * nothing.
     */
    private static void log(String s) {
        if (DEBUG)
            Log.d(TAG, s);
    }
}
