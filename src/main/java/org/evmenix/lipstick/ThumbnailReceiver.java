/*
 * Receives task thumbnails over Binder by decoding IThumbnailReceiver calls in onTransact and
 * forwards non-null bitmaps to LipstickBridge. A new-thumbnail transaction is read in order as
 * task id, presence flag and bitmap, then presence flag and description, before newThumbnail is
 * called; the description is not passed on.
 */
package org.evmenix.lipstick;

import android.app.IThumbnailReceiver;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;

/**
 * Binder receiving task thumbnails from the Android framework and
 * forwarding them to Lipstick.
 */
class ThumbnailReceiver extends Binder implements IThumbnailReceiver {
    public final static int NEW_THUMBNAIL_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION;
    public final static int FINISHED_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 1;
    
    @Override
    public void newThumbnail(int taskId, Bitmap thumbnail, CharSequence description) {
        if (thumbnail != null) {
            LipstickBridge.onThumbnailReceived(taskId, thumbnail);
        }
    }

    @Override
    public void finished() {
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    // Unmarshals IThumbnailReceiver calls by hand.
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
        case NEW_THUMBNAIL_TRANSACTION:
            try {
            // The caller's interface token is checked first; a mismatch throws, is caught below
            // and yields false.
            data.enforceInterface("android.app.IThumbnailReceiver");
            int taskId = data.readInt();
            // Each nullable parcelable is preceded by an int flag; zero means null and no data
            // follows.
            int bmapPresent = data.readInt();
            Bitmap thumbnail = null;
            if (bmapPresent != 0) {
                thumbnail = Bitmap.CREATOR.createFromParcel(data);
            }
    
            int descPresent = data.readInt();
            CharSequence description = null;
            if (descPresent != 0) {
                description = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(data);
            }
    
            // A null thumbnail is dropped inside newThumbnail.
            newThumbnail(taskId, thumbnail, description);
            return true;
            }
            catch (Exception e) {
                // Any parse failure falls through to return false.
                e.printStackTrace();
            }
            break;
        case IBinder.INTERFACE_TRANSACTION:
            // Answers interface descriptor queries with the same token enforced above.
            reply.writeString("android.app.IThumbnailReceiver");
            return true;
        }
        return false;
    }
}
