/*
 * Starts PadCloseService with mode STARTED when the device finishes booting or the user unlocks
 * the screen, but only while the service's static running flag is unset.
 */
package jp.co.welrirel.system.tablet.padcloseservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ToolStarter extends BroadcastReceiver {
    private final String TAG = "PadCloseService#ToolStarter";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlock as well as boot gives another chance to start the service if it has stopped since
        // boot.
        if ( Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
             || Intent.ACTION_USER_PRESENT.equals(intent.getAction()) ) {

            Log.v(TAG,"Receive " + intent.getAction());
            //起動モードを取得、サービス実行中ならnullを返す
            String mode = checkRunFlag();
            if ( mode != null ) {
                Context co = context.getApplicationContext();
                Intent serviceIntent = new Intent( co, PadCloseService.class );	
                serviceIntent.putExtra( PadCloseService.IntentExtraName_Mode, mode );
                co.startService( serviceIntent );
            }
        }
    }
    //起動モードを取得、サービス実行中ならnullを返す
    private String checkRunFlag() {
        // The flag lives in this process, so after the process dies it is false again and a start
        // intent is sent.
        if(PadCloseService.mPadCloseService_Running ){
        	Log.v(TAG, "PadCloseService is running.");
            return null;
        }
        Log.v(TAG, "mode = " + PadCloseService.STARTED);
        return PadCloseService.STARTED;
    }	
}
