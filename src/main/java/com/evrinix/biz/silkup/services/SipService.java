/*
 * Registers a SIP account and keeps a cache of device phone contacts in step with the contacts
 * database. onStartCommand picks one of two paths. If no SIP user name is stored yet, it asks the
 * server for a fresh token and the SIP and user data through MyApplication, then registers in the
 * callback. Otherwise it registers at once. The result is broadcast locally, and a successful
 * registration moves the service to the foreground. Each start, and each change the content
 * observer sees, rescans contacts on a new thread. The registered flag is shared by both paths and
 * reset when the service is created or destroyed.
 */
package com.evrinix.biz.silkup.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.model.RecentCall;
import com.evrinix.biz.silkup.sip.CallManager;
import com.evrinix.biz.silkup.ui.MyApplication;
import com.evrinix.biz.silkup.ui.activities.MainActivity;
import com.evrinix.biz.silkup.ui.listener.ResponseFromServerInterface;
import com.evrinix.biz.silkup.utils.CustomException;
import com.evrinix.biz.silkup.utils.JSONParser;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;

/**
 * Service that registers the SIP account and keeps the contact cache in sync.
 */
public class SipService extends Service {

    /**
     * Guards onStartCommand against registering twice. It becomes true only when registerSIP
     * succeeds, so a failed attempt lets a later start try again.
     */
    private boolean registered;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start the service.
        return null;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        registered = false;
        // The false argument means only changes reported for the phone data URI itself trigger a
        // rescan, not changes on its descendant URIs.
        getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, false, mObserver);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The contact scan below still runs even when this block is skipped.
        if(!registered) {

            // An empty SIP user name is read as SIP parameters not loaded yet, so they are fetched
            // before registering.
            if(TextUtils.isEmpty(Credentials.getInstance().getSipUserName())){

                MyApplication.getInstance().getResponseFromServer(new ResponseFromServerInterface() {
                    @Override
                    public boolean sendToServer() throws JSONException, ParseException, CustomException {

                        Log.i("SILKNET", ""+Credentials.getInstance().getTokenExpiredDate());
                        //TOKEN
                        if (Credentials.getInstance().getTokenExpiredDate().before(new Date())) {

                            StringBuilder request = new StringBuilder("");
                            request.append("ExpiredToken").append("||").append(Credentials.getInstance().getToken());

                            JSONParser.getInstance().getToken(request.toString());
                        }
                        //SIP PARAMS
                        JSONParser.getInstance().getSIPParams();

                        //Additional user info
                        JSONParser.getInstance().getUserData();

                        //Additional services
                        JSONParser.getInstance().getAdditionalServices();
                        return true;
                    }

                    @Override
                    public void responseInUiThread(boolean responseByServer, CustomException e) {

                        // Only a successful registration moves the service to the foreground. On a
                        // failed server exchange, the application status is set to 2 and any
                        // exception message is toasted. Unlike the direct path, the service is not
                        // stopped here.
                        if(responseByServer){
                            SipService.this.registered = CallManager.getInstance().registerSIP();
                            sendResultToBroadcast(SipService.this.registered);
                            if(SipService.this.registered) {
                                showForegroundNotification(CallManager.FIRST_CALL_NOTIFICATION_ID);
                            }
                        }else{
                            SipService.this.registered = false;
                            MyApplication.getInstance().setSipConnectedStatus(2);
                            if(e!=null) {
                                Toast.makeText(MyApplication.getInstance(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

            } else {

                // Direct path: stored credentials are used, and a failed registration stops the
                // service.
                registered = CallManager.getInstance().registerSIP();
                sendResultToBroadcast(registered);
                if(registered) {
                    showForegroundNotification(CallManager.FIRST_CALL_NOTIFICATION_ID);
                }else{
                    stopSelf();
                }
            }
        }

        // Runs on every start command, registered or not, so the contact map is rebuilt each time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getPhoneNumbersFromDb();
            }
        }).start();
        // START_STICKY asks the system to recreate the service if it is killed. The intent is
        // never read, so a null intent on restart is harmless here.
        return Service.START_STICKY;
    }

    /**
     * The same action string doubles as the boolean extra key. LocalBroadcastManager delivers it
     * only to receivers in this process.
     */
    private void sendResultToBroadcast(boolean result){

        Intent i = new Intent("com.android.biz.silkup.sip_registration");
        i.putExtra("com.android.biz.silkup.sip_registration", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * The notification opens MainActivity in a new, cleared task. startForeground keeps the
     * service in the foreground under the given id while the account is logged in.
     */
    private void showForegroundNotification(int id){

        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(getBaseContext(), 0,
                intent, 0);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(getBaseContext())
                .setTicker("Account logged in")
                .setSmallIcon(R.drawable.silk_runing_icon).setAutoCancel(false)
                .setContentTitle("SilkUp is running").setContentIntent(pi);

        Notification notif = nb.build();

        startForeground(id, notif);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the observer from starting scans after the service is gone.
        registered = false;
        getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * new Handler() binds to the thread that builds the service, normally the main thread, so
     * onChange runs there and hands the full contact scan to a fresh thread. It can overlap a
     * scan started from onStartCommand, and both clear and refill the same map.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()){
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getPhoneNumbersFromDb();
                }
            }).start();
        }
    };

    /**
     * Rebuilds the silkup contact map from scratch and updates RecentCall for every phone row. A
     * contact with several numbers yields several rows, so its lookup key is put and updated once
     * per number. The map is cleared before the loop, so readers can see it empty or half filled
     * while a scan runs.
     */
    private void getPhoneNumbersFromDb() {

        String[] projection = new String[] {
                Phone.LOOKUP_KEY,
                Phone.NUMBER,
                Phone.DISPLAY_NAME,
                Phone.PHOTO_URI,
                Phone.PHOTO_THUMBNAIL_URI
        };

        String selection = "has_phone_number = 1";

        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, projection, selection, null,
                "UPPER(" + Phone.DISPLAY_NAME + ")" + " COLLATE UNICODE ASC");

        MyApplication.getInstance().getSilkupContacts().clear();

        // A row counts as a silkup contact when its number text starts with any entry of this
        // array. The raw text is compared, so a number written with a leading country code or
        // spaces fails to match an entry written without them.
        String[] numbers = getResources().getStringArray(R.array.silkup_number_array);

        while(cursor.moveToNext()) {
            // Each value is given a fixed label before it goes to RecentCall.update. A null column
            // turns into the text "null" after the label through string concatenation.
            String displayName = "display_name:" + cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
            String photo_uri = "photo_uri:" + cursor.getString(cursor.getColumnIndex(Phone.PHOTO_URI));
            String photo_thumbnail_uri = "photo_thumb_uri:" + cursor.getString(cursor.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));

            String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
            boolean flag = false;
            for(int i = 0; i<numbers.length; i++){
                // The first matching prefix is enough, so the loop stops there.
                if(phoneNumber.startsWith(numbers[i])){
                    flag = true;
                    break;
                }
            }

            if(flag) {
                // The value is always true. Repeated lookup keys from several numbers just
                // overwrite the same entry.
                MyApplication.getInstance().getSilkupContacts().put(cursor.getString(cursor.getColumnIndex(Phone.LOOKUP_KEY)), true);
            }

            // Runs for every row, whether or not the number matched a prefix.
            RecentCall.update(getApplication(),cursor.getString(cursor.getColumnIndex(Phone.LOOKUP_KEY)), displayName, photo_uri, photo_thumbnail_uri);

        }
        cursor.close();
    }
}
