/*
 * Keeps the APL_PAD package from staying alive in the background while running as a foreground
 * service. A start with mode STARTED registers for screen on/off broadcasts and starts timer1,
 * which kills the package's background processes once it has been seen running but not on top on
 * two checks in a row. On screen off, timer1 stops, the home screen is raised if the package is on
 * top, and timer2 repeats the kill every 3 s. On screen on, timer2 stops and a fresh timer1
 * starts; onDestroy cancels both timers and unregisters the receiver.
 */
package jp.co.welrirel.system.tablet.padcloseservice;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.IBinder;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PadCloseService extends Service {
	public static final String TAG = "PadCloseService";
	/** 拡張ＩＮＴＥＮＴに設定される実行モードの設定名 */
	public static final String IntentExtraName_Mode = "MODE";
	/**
	 * Set at each onStart and cleared in onDestroy; ToolStarter reads it to skip sending another
	 * start intent, and it is false again in any new process.
	 */
	protected static boolean mPadCloseService_Running = false;
	/** サービス起動モード：ツール起動 */
	public static final String STARTED = "STARTED";
	/** 起動モード */
	public String mMode = null;
	/**
	 * Captured in onCreate so the receiver is registered and unregistered on the same application
	 * context.
	 */
	protected Context context = null;
	private final String APL_PAD  = "jp.gungho.pad"; //パズドラのパッケージ名
	private Timer timer1 = null;
	private Timer timer2 = null;
	/**
	 * Upper bound on timer2 runs that may kill; at one run per 3 s this covers about 30 s after
	 * screen off.
	 */
	private int RetryCount = 10;
	private boolean bRunningAppFlag = false ;
	/**
	 * Counts consecutive timer1 checks with the package running in the background: the first sets
	 * it to 1, the second kills and resets it to 0.
	 */
	private int  iCounter = 0;
	@Override
	public void onCreate() {
		super.onCreate();
		
		context = getApplicationContext();
        // 常駐化させる
        startForeground(1, new Notification() );
	}

	@Override
	public void onStart(Intent intent, int startId) {
		mPadCloseService_Running = true;
		// A null intent is Android restarting this sticky service, which ran in mode STARTED.
		String wakeupMode = (intent == null) ? STARTED : intent.getStringExtra(IntentExtraName_Mode);
		/** 起動モードがNull、または「STARTED」以外の場合は、処理の実行はしない。*/
		if ((wakeupMode == null) || !wakeupMode.equals(STARTED)) {
			Log.e(TAG,"Irregal starting mode, Processing end");
			// stopSelf leads to onDestroy, which tolerates the receiver never having been
			// registered on this path.
			stopSelf();
			return;
		}
			
		Log.v(TAG,"Starting " + wakeupMode);
		
		//スクリーンON/OFF時イベント
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
        context.getApplicationContext().registerReceiver(mReceiver, filter);	
		operationNormal(context);
	}
	// タイマー１　アプリの起動チェック、およびアプリのKill処理
	private void operationNormal(Context context){
		
		//アプリ起動のチェック、この処理の実行間隔は任意
		timer1 = new Timer();
		// First check after 3 s, then every 90 s; e.g. backgrounded at 3 s sets iCounter to 1, and
		// still backgrounded at 93 s triggers the kill.
		timer1.schedule( new TimerTask() {
			@Override
		    public void run() {
	            Log.v(TAG,"timer1　process");
	    	    //アプリ起動チェック
	    	    if( isRunningApp(APL_PAD) && !isForeground(APL_PAD)){
	    	    	//上記の状態が 2 回続いた場合のみキル処理を実行
	    	    	if( iCounter >= 1 ){
	    	    	    ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
	    		        am.killBackgroundProcesses(APL_PAD);
	    		        iCounter = 0;
	    	    	}
	    	    	else{
	    	    		iCounter++; 
	    	    	}
	    	    }
	    	    else{
	    	    	// Not running or on top breaks the streak, so a kill always needs two
	    	    	// consecutive background sightings.
	    	    	iCounter = 0;
	    	    }
		    }

		}, 3*1000, 90*1000);
	}
	//スクリーンオフした時、　タイマー１をキャンセルし	、フォアグランドになっているのを解除させて立ち上がり中にもう一度だけ解除させる。
	private void operationScreenOff(Context context){
   	   //　実行中のタイマー１をキャンセル
   	   if( timer1 != null ){
   	   	  timer1.cancel();
   	      // Nulled so screen on and onDestroy know no timer1 is live.
   	      timer1 = null;
   	   }
	   //パズドラ起動中か
	   if ( isRunningApp( APL_PAD )){
		   if(isForeground(APL_PAD)){
		       //ホーム画面呼び出し
	           Intent homeIntent = new Intent(Intent.ACTION_MAIN);
	           // Sending the user home moves the package off the top so timer2's kills can reach
	           // it.
	           homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	           homeIntent.addCategory(Intent.CATEGORY_HOME);
	           this.startActivity(homeIntent);
		   }
		   //フォアグランドだった場合、上の処理でホームになりますが、フォアグランドになる前にキルしてしまうとここの判定の時点ではまだパズドラがフォアグランドになっていて、キルされない可能性が高い
		   //そのため、直接キルできるようにタイマーを設けます。その間にパズドラスタートさせても、フォアグランドを意識させないようにするためです。
		   //スリープ後、パズドラプロセスが生き残ると フォアグランド状態で 2回目のコールアップ処理ができてしまう。
		   isForeground(APL_PAD);
		   timer2 = new Timer();
		   // The field can be replaced by a later screen off, so the task keeps its own timer in
		   // this final local.
		   final Timer timer = timer2;
		   timer2.schedule( new TimerTask() {
			    private int counter = 0;
				@Override
				public void run() {
			            Log.v(TAG,"timer2　process");
			            bRunningAppFlag = isRunningApp(APL_PAD);
			    	    // Post-increment lets runs with counter 0 to 9 kill while the package
			    	    // runs; the run with counter 10, or the first run that finds it gone,
			    	    // cancels instead.
			    	    if(counter++<RetryCount && bRunningAppFlag){
			    	    	if(bRunningAppFlag){
			    	    		//キル処理を続行
			    	    		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
				    		    am.killBackgroundProcesses(APL_PAD);
			    	    	}
			    	    }
			    	    else{
			    	    	// Cancelling its own timer from inside its task lets this run finish and
			    	    	// stops any further runs; timer2 is cleared only while it is still this timer.
			    	    	timer.cancel();
			    	    	// Prevents clearing a newer timer2 created by a later screen off.
			    	    	if( timer2 == timer ){
			    	    		timer2 = null;
			    	    	}
			    	    }
				    }

				}, 3*1000, 3*1000);
	   }
	}
	//　スクリーンオン時　タイマー２がもし残っていたらキャンセルしてからタイマー１をスタートさせる
	private void operationScreenOn(Context context){
		////タイマー２がまだ作動しているか
		if( timer2 != null ){
		   	// Waking the screen ends the retry kills before normal monitoring resumes.
		   	timer2.cancel();
		   	timer2 = null;
		   	Log.v(TAG,"timer2 was canceled");
		}
		operationNormal(context);
	}
	//アプリが起動中かどうか
	protected boolean isRunningApp(String packageName) {
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Each process name is looked up as a package name; names that are not package names throw
        // NameNotFoundException and are skipped.
        List<RunningAppProcessInfo> rapis = am.getRunningAppProcesses();
        PackageManager pm = getPackageManager();
        ApplicationInfo ai;
        for(Iterator<RunningAppProcessInfo> it = rapis.iterator(); it.hasNext(); ) {
           RunningAppProcessInfo rapi = it.next();
           try{           
              ai = pm.getApplicationInfo(rapi.processName, 0); 
              String strPackageName = ai.packageName;
              if(strPackageName.equals(packageName)){
                 Log.v(TAG,"Running");
                 return true;
              }
           }catch(NameNotFoundException e){}
		}
		Log.v(TAG,"Not running");
		return false;	
	}	
	//フォアグランドかどうか
	private boolean isForeground(String packageName) {
	    ActivityManager am = (ActivityManager)getSystemService(Service.ACTIVITY_SERVICE);
	    // Only the most recent task is fetched, so the answer depends solely on its top activity's
	    // package.
	    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	    if (!tasks.isEmpty()) {
    	    ComponentName topActivity = tasks.get(0).topActivity;
    	    String strPackageName = topActivity.getPackageName();
    	    Log.v(TAG, "topActivity = " + strPackageName);
	        if (strPackageName.equals(packageName)) {
	            return true;
	        }
	    }
	    return false;
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}
	@Override
	public void onDestroy() {
		//タイマー１
   	    if( timer1 != null ){
   	   	  timer1.cancel();
   	      timer1 = null;
   	   }
		//タイマー２
   	   	if( timer2 != null ){
   	   	   timer2.cancel();
   	       timer2 = null;
   	    }
   	   	// Unregistering fails with IllegalArgumentException when onStart rejected the mode before
   	   	// registering.
   	   	try {
   	   	    context.getApplicationContext().unregisterReceiver(mReceiver);
   	   	} catch (IllegalArgumentException e) {
   	   	    // 不正な起動モードで終了した場合はレシーバー未登録
   	   	}
	    // Cleared so the next boot or unlock broadcast starts the service again.
	    mPadCloseService_Running = false;
        Log.v(TAG, "STOP Service");
	}
	/**
	 * Receives SCREEN ON/OFF intents.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		
			// The filter registered in onStart carries only these two actions, so anything else
			// falls through.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
				Log.v(TAG, "Into SCREEN OFF");
				//スクリーンオフ
			    operationScreenOff(context);  
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
			      Log.v(TAG, "Into SCREEN ON");
			      operationScreenOn(context);
			}
		}
	};
}
