/*
 * Failure path of a track-info lookup for Audio112282: it closes DIALOG_LOADING and shows a long
 * toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev341420.app419900;

import android.widget.Toast;

final class Audio111865LoadFailedTask implements Runnable
{
	final Audio112282 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(Audio112282.DIALOG_LOADING);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Audio111865LoadFailedTask(Audio112282 owner)
	{
		this.owner = owner;
	}
}
