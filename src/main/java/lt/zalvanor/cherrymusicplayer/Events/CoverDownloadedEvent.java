package lt.zalvanor.cherrymusicplayer.Events;

/**
 * Ivyksta kai susidownloadina virselis
 */
public class CoverDownloadedEvent {
    /**
     * Carries no data; receivers only learn that a cover download finished.
     */
    public CoverDownloadedEvent() {
    }
}
