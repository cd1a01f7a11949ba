/*
 * Starts SignAppsService with its start action on every broadcast this receiver gets, whatever the
 * intent's action.
 */
package com.norrelio.mockingbird;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent startServiceIntent = new Intent(context, SignAppsService.class).setAction(SignAppsService.ACTION_START_SERVICE);
        context.startService(startServiceIntent);
    }
}
