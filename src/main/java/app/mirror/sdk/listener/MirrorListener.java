/*
 * MirrorManager calls these from its main-looper message and heartbeat handling, and
 * onMakeComplete always comes before onMirrorStarted.
 */
package app.mirror.sdk.listener;

public interface MirrorListener {
    /** The session ended other than by stopMirror: lost, refused or ended by the receiver. */
    void onMirrorError(String message);

    /** The receiver is ready: startMirror for its device again starts mirroring. */
    void onMakeComplete();

    void onMirrorStarted();
}
