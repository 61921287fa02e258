/*
 * Periodically sends queued SMS documents found in a folder. Each run call counts down a
 * prescaler, and only every SEND_PRESCALER-th call takes one file, builds its message text, starts
 * SmsRunnable for it, posts a notification and deletes the file. Preset must be called first to
 * set the folder.
 */
package application.sms;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import application.common.R;
import application.printers.ParcareDocument;
import application.utility.SmsRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import solraren.library.android.generic.TcnRunnable;

public class SmsDriver extends TcnRunnable
{
   /**
    * With 5, the counter goes 4, 3, 2, 1 over four calls and the fifth call reaches 0, does the
    * send and resets.
    */
   public static int SEND_PRESCALER = 5;
   private String mSmsFolder;
   int mSendCounter = SEND_PRESCALER;
   
   public void Preset(String smsFolder)
 {
	mSmsFolder = smsFolder; 
 }


   int mNotificationCounter = 1;
   
   private void SendNotification(String value)
    {    	
   	//instantiate the notification
	   NotificationCompat.Builder builder =
	            new NotificationCompat.Builder(mActivity)
	                    .setSmallIcon(R.drawable.app_application_icon_300x300)
	                    .setContentTitle("Invio Messaggio SMS")
	                    .setContentText(value);	    
 
	    NotificationManager notificationManager =
	    		(NotificationManager) mActivity.getSystemService(mActivity.NOTIFICATION_SERVICE);
	    // The counter gives each notification a new id, so earlier ones stay visible instead of
	    // being replaced.
	    notificationManager.notify(mNotificationCounter, builder.build());
	    mNotificationCounter ++;
 
    }

   
   
   private void DoSendDocument(String smsFileName)
     {
   	 List<String>StringList = new ArrayList<String>();   	 
   	 String messagetext = ""; 
   	 ParcareDocument document = new ParcareDocument(null);

   	 // The document is read by base name from this fixed folder, not from mSmsFolder.
   	 document.DocumentToStringList("/SmssDire", smsFileName, StringList);
   	 Log.d("SmsDriver","Sending:" + smsFileName);
	  
	  // Lines marked with the NOPRINT tag are left out of the message; each kept line ends with a
	  // newline.
	  for (String line: StringList)
	       if (!line.contains("[%%NOPRINT%%]")) messagetext += line + "\n";
	             
	  Intent intent = new Intent(mActivity.getApplicationContext(), SmsRunnable.class);
	
	  intent.putExtra("SmsText", messagetext );
	  intent.putExtra("fSmsPhoneNo", document.mVariables.Get("fSmsPhoneNo" ,""));
	  mActivity.startActivityForResult(intent, 800);
	  
	  Log.d("SmsDriver","Sending:" + messagetext);
	
	  SendNotification(document.mVariables.Get("fSmsPhoneNo" ,""));
 
	}
   
   
   private void DoSendDocuments()
    {
       if (--mSendCounter <= 0)
        {
    	 mSendCounter = SEND_PRESCALER;
         // mSmsFolder is dereferenced here, so a null folder means Preset was never called.
         if (mSmsFolder.equals("")) return;
        File smsfolder = new File(mSmsFolder);
        File[] smsfiles;
        if (! smsfolder.exists()) return;
        smsfiles = smsfolder.listFiles();
        if (smsfiles.length <= 0) return;
        // At most one file is sent per pass, taking whatever listFiles returns first, which has no
        // guaranteed order.
        File smsfileToSend = smsfiles[0];
        String smsFileName = FilenameUtils.getBaseName(smsfileToSend.getName());  
        
        DoSendDocument(smsFileName); 
        // The file is deleted right after SmsRunnable is started.
        smsfileToSend.delete();

        }
    }
   
	@Override
	public void run() 
	{
		DoSendDocuments();
		super.run();
	}
	
}
