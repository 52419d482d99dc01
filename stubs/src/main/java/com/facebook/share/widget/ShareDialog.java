// Stand-in for the Facebook SDK's share dialog: in NATIVE mode it hands the photos and hashtag to the
// Facebook app with an ACTION_SEND intent, and can show only when that app is installed.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

public class ShareDialog {
    static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public boolean canShow(SharePhotoContent content, Mode mode) {
        return mode == Mode.NATIVE && !content.getPhotos().isEmpty()
                && activity.getPackageManager().getLaunchIntentForPackage(FACEBOOK_PACKAGE) != null;
    }

    /**
     * The mode argument is ignored in this stub: every call starts the Facebook app with a send
     * intent, unlike the SDK, which shares in the mode asked for.
     */
    public void show(SharePhotoContent content, Mode mode) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (SharePhoto photo : content.getPhotos()) {
            uris.add(photo.getImageUrl());
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setPackage(FACEBOOK_PACKAGE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (content.getShareHashtag() != null) {
            intent.putExtra(Intent.EXTRA_TEXT, content.getShareHashtag().getHashtag());
        }
        activity.startActivity(intent);
    }
}
