package com.norrozo.naveen.assistant.extras;

/**
 * Implemented by the host activity so that one page can ask another to reload its list.
 */
public interface Communicator {
    /** Rescans the backup folder on the Restore page. */
    void refreshRestore();

    /** Reloads the installed apps on the Backup page. */
    void refreshBackUp();
}
