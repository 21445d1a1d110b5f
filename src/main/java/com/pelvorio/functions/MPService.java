/*
 * Background service that polls the server and posts notifications in the status bar.
 * onStartCommand starts one ThreadDemo worker, which waits 10 seconds, calls SSO_ID, and then
 * loops while isRunning: it sleeps, probes ConnConstants.check_url, and when the server is
 * reachable asks GetNotification for items since the stored LastTimeCheckNotification value. Each
 * row is routed by MSG_TYPE to one of three notification builders, and the row's TIME is saved as
 * the next check point. onDestroy clears isRunning and interrupts the worker.
 */
package com.pelvorio.functions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Base64;

import com.pelvorio.Cards;
import com.pelvorio.Info;
import com.pelvorio.Messages;
import com.pelvorio.R;
import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Function;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MPService extends Service {

    byte[] img;

    /**
     * Written by the main thread in onStartCommand and onDestroy, and by the worker when an
     * exception ends its loop; both threads read it.
     */
    public boolean isRunning  = false;
    public boolean isConnecting  = false;
    ThreadDemo td;
    
    NotificationManager nm;
    SharedPreferences sPref;
    
    //connection state
    //0 - server not reached
    //1 - server reachable
	 int connectionState=0;
	 
	 /**
	  * The last value the worker read from preferences; it is passed to GetNotification as the
	  * check date.
	  */
	 String LastTimeCheck = "";

    @Override
    public void onCreate() {
        super.onCreate();
        
        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // "DATA" is the same preferences file that MyBroadReceiv reads and that the saved check
        // time goes to.
        sPref = getSharedPreferences("DATA", MODE_PRIVATE);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	
    	// While a thread is running, further start commands change nothing; the polling thread
    	// waits 10 seconds and takes the SSO_ID before its first pass.
    	if(isRunning == false){
            td = new ThreadDemo(0);
            isRunning = true;
            td.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * stopService ends the polling loop: the flag stops it and the interrupt cuts its wait short.
     */
    @Override
    public void onDestroy() {
        isRunning = false;
        if (td != null) td.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service runs only through start commands.
        return null;
    }
    
 
 /**
  * Notification for type "0" rows. LOGO is Base64 image data; a LOGO that BitmapFactory cannot
  * decode gives a notification without a large icon.
  */
 private void setBigTextStyleNotification(int notifiId,int m_id,String status,String title,String message,String token,String LOGO, String COUNT, String LOGO2)  
 {  
	 NotificationManager mNotificationManager =
			 (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

	 	// LOGO is Base64 without padding. BitmapFactory returns null for bytes it cannot decode,
	 	// and the size checks below treat that case as 0×0.
	 	byte[] img = Base64.decode(LOGO, Base64.NO_PADDING);
	 	
		NotificationCompat.BigTextStyle bigtextstyle = new NotificationCompat.BigTextStyle();
		        
		        bigtextstyle.setBigContentTitle(title);
		        
		        Bitmap remote_picture = BitmapFactory.decodeByteArray(img, 0, img.length);
		        
		        int width = remote_picture == null ? 0 : remote_picture.getWidth();
		        int height = remote_picture == null ? 0 : remote_picture.getHeight();
		        
		        // Only an image of exactly 32×32 is enlarged to 40×40; a 48×48 logo, for example,
		        // or a missing one is posted as is.
		        if(width==32&&height==32)
		        {
		        	remote_picture = Bitmap.createScaledBitmap(remote_picture, 40, 40, false);
		        }
		        
		        bigtextstyle.bigText(message);
		        Intent resultIntent = new Intent(this, Cards.class);
		        Intent resultInfo = new Intent(this, Info.class);
		        
		        resultIntent.putExtra("merchant_id", String.valueOf(m_id));
		        resultIntent.putExtra("count", String.valueOf(COUNT));
		        // A unique action makes each Intent distinct, so FLAG_UPDATE_CURRENT with request
		        // code 0 does not overwrite the extras of a PendingIntent from an earlier
		        // notification.
		        resultIntent.setAction(Long.toString(System.currentTimeMillis()));
		        
		        resultInfo.putExtra("m_id", String.valueOf(m_id));
		        resultInfo.putExtra("m_token", token);
		        resultInfo.putExtra("m_logo", LOGO2);
		        resultInfo.setAction(Long.toString(System.currentTimeMillis()));
		        
		        
		        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		        TaskStackBuilder stackBuilderInfo = TaskStackBuilder.create(this);
		        
		        // The back stack comes from the parent activities declared for Cards, and for the
		        // info intent from those declared for NotifyMessage; it is placed before the
		        // target activity.
		        stackBuilder.addParentStack(Cards.class);
		        stackBuilderInfo.addParentStack(NotifyMessage.class);
		        
		        stackBuilder.addNextIntent(resultIntent);
		        stackBuilderInfo.addNextIntent(resultInfo);
		        
		        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT );
		        PendingIntent resultPendingIntentInfo = stackBuilderInfo.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT );
		        
		        NotificationCompat.WearableExtender wearableExtender =
                        new NotificationCompat.WearableExtender()
                              .setHintHideIcon(true);
		        
		        // The second setContentIntent replaces the first, so tapping the body opens Info,
		        // while the two actions open Info and Cards.
		        Notification notification = new NotificationCompat.Builder(this)
		                .setSmallIcon(R.drawable.ic_launcher)
		                .setAutoCancel(true)
		                .setLargeIcon(remote_picture)
		                .setContentIntent(resultPendingIntent)
		                .setContentIntent(resultPendingIntentInfo)
		                .addAction(R.drawable.notif_info, getResources().getString(R.string.view), resultPendingIntentInfo)
		                .addAction(R.drawable.notif_logo, "Pelvorio", resultPendingIntent)
		                .setContentTitle(title)
		                .setContentText(message)
		                .extend(wearableExtender)
		                .setStyle(bigtextstyle)
		                .build();
		        
		        
		        // Adds the default lights, vibration and sound on top of the built notification.
		        notification.defaults |= Notification.DEFAULT_LIGHTS;
		        notification.defaults |= Notification.DEFAULT_VIBRATE;
		        notification.defaults |= Notification.DEFAULT_SOUND;
		        
		        // When notifiId matches a notification still showing, the update replaces it
		        // without another sound or vibration.
		        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		        
		       // notifiId is the row's position in the current poll, starting at 1, so each poll
		       // replaces whatever an earlier poll posted under the same positions.
		       mNotificationManager.notify(notifiId, notification);
		       
		    }

 
 /**
  * Same layout and behaviour as setBigTextStyleNotification, except that the info intent opens
  * Messages and passes LOGO2 under "logo" instead of "m_logo".
  */
 private void setBigTextStyleNotificationType2(int notifiId,int m_id,String status,String title,String message,String token,String LOGO, String COUNT,String LOGO2)  
 {  
	 NotificationManager mNotificationManager =
			 (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

	 	byte[] img = Base64.decode(LOGO, Base64.NO_PADDING);
	 	
		NotificationCompat.BigTextStyle bigtextstyle = new NotificationCompat.BigTextStyle();
		        
		        bigtextstyle.setBigContentTitle(title);
		        
		        Bitmap remote_picture = BitmapFactory.decodeByteArray(img, 0, img.length);
		        
		        int width = remote_picture == null ? 0 : remote_picture.getWidth();
		        int height = remote_picture == null ? 0 : remote_picture.getHeight();
		        
		        if(width==32&&height==32)
		        {
		        	remote_picture = Bitmap.createScaledBitmap(remote_picture, 40, 40, false);
		        }
		        
		        bigtextstyle.bigText(message);
		        Intent resultIntent = new Intent(this, Cards.class);
		        Intent resultInfo = new Intent(this, Messages.class);
		        
		        resultIntent.putExtra("merchant_id", String.valueOf(m_id));
		        resultIntent.putExtra("count", String.valueOf(COUNT));
		        resultIntent.setAction(Long.toString(System.currentTimeMillis()));
		        
		        resultInfo.putExtra("m_id", String.valueOf(m_id));
		        resultInfo.putExtra("m_token", token);
		        resultInfo.putExtra("logo", LOGO2);
		        resultInfo.setAction(Long.toString(System.currentTimeMillis()));
		        
		        
		        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		        TaskStackBuilder stackBuilderInfo = TaskStackBuilder.create(this);
		        stackBuilder.addParentStack(Cards.class);
		        stackBuilderInfo.addParentStack(NotifyMessage.class);
		        
		        stackBuilder.addNextIntent(resultIntent);
		        stackBuilderInfo.addNextIntent(resultInfo);
		        
		        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT );
		        PendingIntent resultPendingIntentInfo = stackBuilderInfo.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT );
		        
		        NotificationCompat.WearableExtender wearableExtender =
                        new NotificationCompat.WearableExtender()
                              .setHintHideIcon(true);
		        
		        Notification notification = new NotificationCompat.Builder(this)
		                .setSmallIcon(R.drawable.ic_launcher)
		                .setAutoCancel(true)
		                .setLargeIcon(remote_picture)
		                .setContentIntent(resultPendingIntent)
		                .setContentIntent(resultPendingIntentInfo)
		                .addAction(R.drawable.notif_info, getResources().getString(R.string.view), resultPendingIntentInfo)
		                .addAction(R.drawable.notif_logo, "Pelvorio", resultPendingIntent)
		                .setContentTitle(title)
		                .setContentText(message)
		                .extend(wearableExtender)
		                .setStyle(bigtextstyle)
		                .build();
		        
		        
		        notification.defaults |= Notification.DEFAULT_LIGHTS;
		        notification.defaults |= Notification.DEFAULT_VIBRATE;
		        notification.defaults |= Notification.DEFAULT_SOUND;
		        
		        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		        
		       mNotificationManager.notify(notifiId, notification);
		       
		    }

 
 /**
  * Variant for type "3" rows, which carry no merchant id. The large icon is the launcher icon,
  * Cards gets no extras, and Messages gets m_id "0" with an empty logo. No wearable extender is
  * attached.
  */
 private void setBigTextStyleNotificationType3(int notifiId,String status,String title,String message,String token,String count)  
 {  
	 NotificationManager mNotificationManager =
			 (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	 
	 		String LOGO="";
		    Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
		                R.drawable.ic_launcher);

		    NotificationCompat.BigTextStyle bigtextstyle = new NotificationCompat.BigTextStyle();

		    bigtextstyle.setBigContentTitle(title);
		    bigtextstyle.bigText(message);

		    Intent resultIntent = new Intent(this, Cards.class);
		    Intent resultInfo = new Intent(this, Messages.class);
		    
		    resultIntent.setAction(Long.toString(System.currentTimeMillis()));
		    
		    resultInfo.putExtra("m_id", "0");
		    resultInfo.putExtra("logo", LOGO);
		    resultInfo.setAction(Long.toString(System.currentTimeMillis()));
		    
		    
		    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		    TaskStackBuilder stackBuilderInfo = TaskStackBuilder.create(this);
		    
		    stackBuilder.addParentStack(Cards.class);
		    stackBuilderInfo.addParentStack(NotifyMessage.class);
		    
		    stackBuilder.addNextIntent(resultIntent);
		    stackBuilderInfo.addNextIntent(resultInfo);
		    
		    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT );
		    PendingIntent resultPendingIntentInfo = stackBuilderInfo.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT );
		    
		    Notification notification = new NotificationCompat.Builder(this)
		            .setSmallIcon(R.drawable.ic_launcher)
		            .setAutoCancel(true)
		            .setLargeIcon(icon)
		            .setContentIntent(resultPendingIntent)
		            .setContentIntent(resultPendingIntentInfo)
		            .addAction(R.drawable.notif_info, getResources().getString(R.string.view), resultPendingIntentInfo)
		            .addAction(R.drawable.notif_logo, "Pelvorio", resultPendingIntent)
		            .setContentTitle(title)
		            .setContentText(message)
		            .setStyle(bigtextstyle)
		            .build();
		   
		    notification.defaults |= Notification.DEFAULT_LIGHTS;
		    notification.defaults |= Notification.DEFAULT_VIBRATE;
		    notification.defaults |= Notification.DEFAULT_SOUND;
		    
		    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		    
	       mNotificationManager.notify(notifiId, notification);
	       
	    }
 
 
/**
 * Polling loop. It first waits 10 seconds and takes the SSO_ID; then it sleeps, probes the server,
 * then fetches and posts notifications; every exception ends the loop.
 */
private class ThreadDemo extends Thread {
         int runCount=0; //counter of the number of time loops have run.
         /**
          * Always 0 here, because onStartCommand creates the thread with 0; it is passed to
          * stopSelf.
          */
         int startId=0;
        String pTime = "";
     	public ThreadDemo(int startIdd) {
     		this.startId=startIdd;
     	}
     	
         @Override
         public void run() {
            super.run();
            try {
				// If onDestroy interrupts this wait, the exception is caught, SSO_ID is skipped,
				// and the loop finds isRunning already false and never runs.
				TimeUnit.SECONDS.sleep(10);
				Function mfc = new Function(MPService.this);
				mfc.SSO_ID("2", 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            while(isRunning) {
                try {  
                	// Thread.sleep takes milliseconds, so ConnConstants.time_check (used while
                	// unreachable) and ConnConstants.time (used while reachable) are intervals in
                	// ms.
                	int time = ConnConstants.time_check;
                	int time_check = ConnConstants.time_check;
                	int time_run = ConnConstants.time;
                	
                	if(connectionState==0){time=time_check;}
            		if(connectionState==1){time=time_run;}
                   
            		// An interrupt here sends InterruptedException to the outer catch, which
            		// clears isRunning and ends the loop.
            		sleep(time);
                    
                    runCount=runCount+1;
                    
                    try
                    {	
                    	// The result of executeReq is not inspected; only whether building the URL
                    	// or sending the request throws decides reachability.
                    	URL Url = new URL(ConnConstants.check_url);
	    	        	ConnConstants.executeReq(Url);
	    	        	// Runs on the step from unreachable to reachable, which includes the first
	    	        	// successful probe, because connectionState starts at 0.
	    	        	if(connectionState==0){stopSelf(startId);}
	    	        	connectionState=1;
                    }catch(Exception e)
                    {
                    	connectionState=0;
                    }
                    
                    if(connectionState==1)
                    {

                    	// When nothing has been saved yet, the default is the current time in
                    	// seconds, so the first poll asks only for items from now on.
                    	LastTimeCheck = sPref.getString("LastTimeCheckNotification", String.valueOf(System.currentTimeMillis() / 1000L));
                    	
                    	List<Object[]> rows;
                    	// Notification id, restarting at 1 on each poll.
                    	int n = 1;
                    	// A fresh GetNotification for each poll keeps rows from carrying over
                    	// between polls.
                    	rows = new GetNotification(getApplicationContext()).GetData(LastTimeCheck,Locale.getDefault().getLanguage());
                    	
                    	for(Object[] data : rows)
                    	{
                    		// data[0] is MSG_TYPE, and types "0", "1"/"2" and "3" each pick a
                    		// builder. Any other type posts nothing but still uses up an id and
                    		// updates the saved time.
                    		if(data[0].equals("0"))
    	            		{
    	            			// MERCHANT_ID must be an integer string; a NumberFormatException
    	            			// reaches the outer catch and ends polling.
    	            			int m_id = Integer.parseInt(data[1].toString());
    	    		    		// MERCHANT arrives Base64-encoded and becomes text through the
    	    		    		// platform's default charset. It fills both the formatted title
    	    		    		// and the status argument.
    	    		    		byte[] provider = Base64.decode(data[2]+"",Base64.NO_PADDING);
    	    		    		// notif_content receives the merchant name and data[5] (ADS_COUNT)
    	    		    		// as its format arguments, in that order.
    	    		    		setBigTextStyleNotification(n, m_id, 
    	    		    	    String.format(getResources().getString(R.string.notif_title),new String(provider)),
    	    		    			    				new String(provider),
    	    		    			    				String.format(getResources().getString(R.string.notif_content),new String(provider),data[5]),
    	    		    			    				data[3]+"", // token
    	    		    			    				data[4]+"",// logo
    	    		    			    				data[5]+"",// count
    	    		    			    				data[6]+"");// logo2
    	            		}
 	            		
    	            		if(data[0].equals("1")||data[0].equals("2"))
    	            		{
    	            			int m_id = Integer.parseInt(data[1].toString());
    	    		    		byte[] provider = Base64.decode(data[2]+"",Base64.NO_PADDING);
    	    		    		// Types "1" and "2" show the Base64-decoded MESSAGE instead of a
    	    		    		// text formatted from the count.
    	    		    		byte[] msg = Base64.decode(data[8]+"",Base64.NO_PADDING);
    	    		    		
    	    		    		setBigTextStyleNotificationType2(n, m_id, 
    	    	    		    	    String.format(getResources().getString(R.string.notif_title),new String(provider)),
    	    	    		    			    				new String(provider),
    	    	    		    			    				new String(msg),
    	    	    		    			    				data[3]+"", // token
    	    	    		    			    				data[4]+"",// logo
    	    	    		    			    				data[5]+"",// count
    	    	    		    			    				data[6]+"");// logo2
    	            		}
    	            		
    	            		if(data[0].equals("3"))
    	            		{
    	            			
    	    		    		byte[] provider = Base64.decode(data[2]+"",Base64.NO_PADDING);
    	    		    		byte[] msg = Base64.decode(data[8]+"",Base64.NO_PADDING);
    	    		    		
    	    		    		// Type "3" passes no merchant id; its builder gets only the
    	    		    		// formatted title, the name, the decoded message, the token and
    	    		    		// the count.
    	    		    		setBigTextStyleNotificationType3(n, 
    	    		    				String.format(getResources().getString(R.string.notif_title),new String(provider)),
    	    		    			    				new String(provider),
    	    		    			    				new String(msg),
    	    		    			    				data[3]+"", // token
    	    		    			    				data[5]+"");// count
    	            		}
	            		
    	            		n = n+1;
    	            		// Each row's TIME goes to saveData for the "DATA" /
    	            		// "LastTimeCheckNotification" entry that every poll reads as its check
    	            		// date.
    	            		Functions.saveData(getApplicationContext(), "DATA", "LastTimeCheckNotification",data[7]+"");// time
                    	}
                    	
                    	rows.clear();
                    	
                    }else
                    {
                    	// Called after every failed probe.
                    	stopSelf(startId);
                    }



                } catch (Exception e) {
                	isRunning = false;
                    e.printStackTrace();
                    
                }
            }



         }
         
         
}
}
