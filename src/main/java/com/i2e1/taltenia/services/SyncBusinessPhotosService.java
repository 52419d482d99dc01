package com.i2e1.taltenia.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.i2e1.taltenia.activities.feedbackui.ImageUploader;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.taltenia.application.AppController;

import account.BaseResponse;
import account.ResponseParser;
import api.ApiCallback;
import api.request.UpdateListingRequest;

/**
 * Started by LinqCreationService once the listing exists and local photos are still pending.
 * Each pending photo (a Uri string in BrandPrefs) is uploaded with ImageUploader and the URL is
 * set on the listing, as EditLinqActivity does for a single photo. A photo that was set is no
 * longer kept as local. The service stops when both photos are done.
 */
public class SyncBusinessPhotosService extends Service {

    private ImageUploader coverUploader;
    private ImageUploader profileUploader;
    /** ImageUploader holds its listener weakly, so the listeners are kept here. */
    private ImageUploader.UploadListener coverListener;
    private ImageUploader.UploadListener profileListener;
    private int pending;

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id_linq");
        builder.setOngoing(true);
        builder.setSmallIcon(2131231476);
        builder.setColor(-14835214);
        builder.setContentTitle(getString(2131952366));
        builder.setChannelId("channel_id_linq");
        builder.setContentText(getString(2131952366));
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("deeplinq://taltenia.in/inappmsg"));
        PendingIntent pendingIntent = PendingIntent.getActivity(AppController.getInstance(), 1013,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(10124, buildNotification());
        Logger.logFatal("SyncBusinessPhotosService.onStartCommand");
        // A second start while uploads run is ignored.
        if (pending > 0) {
            return START_NOT_STICKY;
        }
        BrandPrefs brandPrefs = AppController.getBrandPrefs();
        String cover = brandPrefs.getCoverPhotosLocal();
        String profile = brandPrefs.getProfilePhotosLocal();
        if (!TextUtils.isEmpty(cover)) {
            pending++;
        }
        if (!TextUtils.isEmpty(profile)) {
            pending++;
        }
        if (pending == 0) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String uploadContext = "brands/" + brandPrefs.getBrandId();
        if (!TextUtils.isEmpty(cover)) {
            coverListener = state -> onUploadState(coverUploader, state, true);
            coverUploader = new ImageUploader(this, coverListener);
            coverUploader.startUpload(Uri.parse(cover).getPath(), uploadContext);
        }
        if (!TextUtils.isEmpty(profile)) {
            profileListener = state -> onUploadState(profileUploader, state, false);
            profileUploader = new ImageUploader(this, profileListener);
            profileUploader.startUpload(Uri.parse(profile).getPath(), uploadContext);
        }
        return START_NOT_STICKY;
    }

    private void onUploadState(ImageUploader uploader, int state, boolean isCover) {
        if (state == ImageUploader.UPLOADED) {
            updateListingImage(uploader.getImageUrl(), isCover);
        } else if (state == ImageUploader.FAILED || state == ImageUploader.CANCEL) {
            Logger.logFatal("SyncBusinessPhotosService upload failed, cover: " + isCover);
            finishOne();
        }
    }

    private void updateListingImage(final String imageUrl, final boolean isCover) {
        final long listingId = AppController.getBrandPrefs().getListId();
        UpdateListingRequest request = new UpdateListingRequest();
        request.setListingId(listingId);
        if (isCover) {
            request.setCoverPhotoUrl(imageUrl);
        } else {
            request.setProfilePhotoUrl(imageUrl);
        }
        AppController.getApiClient().updateListing(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse baseResponse = ResponseParser.parse("CreateListingParam", response);
                if (baseResponse.status == 0) {
                    BrandPrefs brandPrefs = AppController.getBrandPrefs();
                    if (isCover) {
                        brandPrefs.setCoverPhoto(imageUrl);
                        brandPrefs.setCoverPhotosLocal("");
                    } else {
                        brandPrefs.setProfilePhoto(imageUrl);
                        brandPrefs.setProfilePhotosLocal("");
                    }
                    WebRequestUtils.loadMarker((int) listingId);
                } else {
                    Logger.log("fatal", "error : " + response);
                }
                finishOne();
            }

            @Override
            public void onError(BaseResponse response) {
                Logger.log("fatal", "error : " + response);
                finishOne();
            }
        });
    }

    private void finishOne() {
        pending--;
        if (pending <= 0) {
            pending = 0;
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
