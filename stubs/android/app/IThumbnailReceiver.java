/*
 * Stand-in for the platform's old hidden binder interface android.app.IThumbnailReceiver, through
 * which ActivityManagerNative.getTasks delivered task thumbnails. SDK 35 no longer has it.
 */
package android.app;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

public interface IThumbnailReceiver extends IInterface {
    void newThumbnail(int id, Bitmap thumbnail, CharSequence description) throws RemoteException;

    void finished() throws RemoteException;
}
