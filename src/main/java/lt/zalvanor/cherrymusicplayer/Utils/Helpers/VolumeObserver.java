/*
 * Passes content change notifications, delivered through the handler given to the constructor, to
 * one listener set by setVolumeListener; each later call to setVolumeListener replaces the earlier
 * listener.
 */
package lt.zalvanor.cherrymusicplayer.Utils.Helpers;

import android.database.ContentObserver;
import android.os.Handler;

public class VolumeObserver extends ContentObserver {

    public interface VolumeListener {
        void volumeChanged();
    }

    private VolumeListener listener;

    public VolumeObserver(Handler handler) {
        super(handler);
    }

    public void setVolumeListener(VolumeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        listener.volumeChanged();
    }
}
