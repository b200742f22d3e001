package com.mivorio.dev341420.app419900;

import android.widget.Toast;

final class Audio111865LoadFailedTask implements Runnable
{
	final Audio112282 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
	
	Audio111865LoadFailedTask(Audio112282 owner)
	{
		this.owner = owner;
	}
}
