/*
 * Runnable that reports a failed track-info lookup: it closes the owner's loading dialog, then
 * shows a long toast.
 */
package com.mivorio.dev341420.app419900;

import android.widget.Toast;

final class Audio112279LoadFailedTask implements Runnable {
    private final Audio112282 owner;

    Audio112279LoadFailedTask(Audio112282 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(Audio112282.DIALOG_LOADING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
