/*
 * Receives Firebase push messages and registers this device with a push backend over HTTP, keeping
 * all registration state in static fields shared by service instances and static helpers. Entry
 * points (RegistryGCM, RegistryGCMByUUID, onNewToken) store the context, token, package and a
 * device identifier, persist them to SharedPreferences, then start a ThreadTPNS worker that calls
 * the backend with up to six attempts. A worker can chain a second worker: once a token is
 * registered, it starts one that maps a device uid. HttpTool performs each GET or POST, returns
 * the body or an empty string, and broadcasts every non-null body. The static context must be set
 * before properties are read or written or an identifier is generated, since those helpers return
 * early without it.
 */
package com.torsavio.partial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;

import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Because every field is static, all instances and all static callers share one registration
 * state, and the last caller's context, token and package replace earlier ones.
 */
public class IOTCPushMessageService2 extends FirebaseMessagingService {
    //=========================================================================================================================
    //=========================================================================================================================
    //=========================================================================================================================
	//=========================================================================================================================
	//起始
    public IOTCPushMessageService2(String serviceName, Class<?> mainActivity) {
        // The constructor only assigns static fields, so its arguments affect every other instance
        // and static call; a null or empty serviceName is then replaced by ResetServiceName.
        try {
            _ServiceName = serviceName;
            _MainClass = mainActivity;
            ResetServiceName();
        } catch (Exception e) {
            // Each catch passes an anonymous class declared inside the current method, so that
            // class's enclosing method identifies where the exception was raised.
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
    //=========================================================================================================================
	//執行 Google 推播 Callback function
    public static void onCustomMessage(RemoteMessage remoteMessage){
    }
    //=========================================================================================================
    public static void onCustomMessage(Intent intent){
    }
    //=========================================================================================================================
    //收到 Google 推播: 資料轉為 Intent extras, 交給服務自己的 onCustomMessage
    @Override public void onMessageReceived(RemoteMessage remoteMessage) {
        // Stores this service as the shared context so that property reads and writes made from
        // the push hook have a context to use.
        _Parent = this;
        Intent intent = new Intent();
        // Every key and value of the message's data payload becomes a string extra on a fresh
        // intent.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet())
            intent.putExtra(entry.getKey(), entry.getValue());
        // The sent time arrives in milliseconds and is handed on in whole seconds by integer
        // division, e.g. 1700000000999 ms becomes 1700000000.
        OnPushIntent(intent, remoteMessage.getSentTime() / 1000);
    }
    /**
     * Empty hook; a subclass overrides it to act on the rebuilt intent and the sent time in
     * seconds.
     */
    protected void OnPushIntent(Intent intent, long sentTimeInSecond) {
    }
    //=========================================================================================================================
    //新的推播 Token: 向後台註冊
    @Override public void onNewToken(String token) {
        // A refreshed token is registered with an empty sender ID, device-info file name and uid,
        // so the worker runs only the token step and never starts a device mapping.
        RegistryGCM(this, "", token, getPackageName(), "");
    }
    //=========================================================================================================================
    //建立前景服務通知
    @Override public void onCreate() {
        try {
            super.onCreate();
            // Notification channels exist only from API 26; the channel is created with importance
            // NONE, so notifications posted to it are not shown to the user.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String notificationChannelId = "MarsPushMsg";
                String channelName = "MarsPushMsg";
                NotificationChannel _chan = new NotificationChannel(notificationChannelId, channelName, NotificationManager.IMPORTANCE_NONE);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(_chan);
            }
            // Tapping the notification opens the activity class given to the constructor;
            // FLAG_IMMUTABLE sets the mutability explicitly, which newer platform levels require
            // for a PendingIntent.
            Intent notificationIntent = new Intent(this, _MainClass);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification notification =
                    new NotificationCompat.Builder(this, "MarsPushMsg")
                            .setSmallIcon(getApplicationInfo().icon)
                            .setContentIntent(pendingIntent)
                            .build();
            // Notification id 1; the builder's channel ID string matches the channel created
            // above, which API 26 and later need for the notification to be posted.
            startForeground(1, notification);
            Tools.Log.Print(2, "IOTCGCMService Create");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
    //=========================================================================================================================
    //設定 API url
    private static void SetServerURL(String serverURL) {
        try {
            // Replaces the endpoint that every HttpTool request is built from; only requests built
            // after the change use the new value.
            _ServerURL = serverURL;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
    //=========================================================================================================
    //設定 Service Name
    private static void ResetServiceName() {
        try {
            // Since _ServiceName starts with a non-empty default, this fallback applies only after
            // it was set to null or empty, e.g. by the constructor; the anonymous class's
            // enclosing class gives "com.torsavio.partial.IOTCPushMessageService2".
            if (_ServiceName == null || _ServiceName.length() <= 0) {
                _ServiceName = new Object() {
                }.getClass().getEnclosingClass().getName();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
    //=========================================================================================================
    //註冊 Google 推播
    //呼叫後台註冊
    public static boolean RegistryGCM(Context context, String senderID, String token, String packgeName, String devFileName) {
        // index is passed as the uid, so with this empty string the worker registers the token but
        // never starts the device mapping step.
        String index = "";
        try {
            ResetServiceName();
            // ResetServiceName leaves the name non-empty, so false is returned only when an
            // exception is caught.
            if (_ServiceName.length() > 0) {
                // _Parent is assigned before UDIDProduce and WriteProperies because both do
                // nothing without a context.
                _Parent = context;
                _SenderID = senderID;
                _GCMToken = token;
                _PackageName = packgeName;
                _DeviceInfoFileName = devFileName;
                //產生裝置識別碼
                _UDID = UDIDProduce();
                // Values are persisted before the network thread starts, so they are stored
                // whatever the outcome of the registration; WriteProperty skips any that are
                // empty.
                WriteProperies();
                //向後台註冊推播 Token
                Log.i("xxxxxxxxxx","push message2 RegistryGCM(Context context, String _senderID, String _token, String _package, String _devFileName)");
                // Starts the worker asynchronously; returning true means the request was started,
                // not that the backend accepted it.
                RegGCMToken(index, 0);
                Tools.Log.Print(2, _ServiceName + " get new GCM token : " + token);
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }
    //=========================
    //註冊 UUID ,偵測時間 , Google 推播
    public static boolean RegistryGCMByUUID(Context context, String senderID, String token, String packgeName, String uid, int detectInterval) {
        try {
            ResetServiceName();
            if (_ServiceName.length() > 0) {
                _Parent = context;
                _SenderID = senderID;
                _GCMToken = token;
                _PackageName = packgeName;
                _DeviceInfoFileName = "";
                // Keeps an identifier already generated or loaded, so repeated registrations for
                // different uids send the same UDID.
                if (_UDID.length() <= 0)
                    _UDID = UDIDProduce();
                WriteProperies();
                // With a non-empty uid, the worker maps it through UpdateDevice once the token
                // registers, or at once if the token is already initialised, passing
                // detectInterval as the interval parameter.
                RegGCMToken(uid, detectInterval);
                Tools.Log.Print(2, _ServiceName + " registry GCM token : " + token);
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }
    //=========================================================================================================================
    //讀取屬性
    public static void ReadProperies(Context context) {
        try {
            ResetServiceName();
            // A null context keeps whatever context was stored before.
            if (context != null)
                _Parent = context;
            // Acts as a cache: once token, sender ID, package and UDID are all in memory,
            // preferences are not reread; the device-info file name is not part of this check.
            if (_GCMToken.length() > 0 && _SenderID.length() > 0 && _PackageName.length() > 0 && _UDID.length() > 0)
                return;
            _PrevRegTime = ReadProperty(PROPERTY_REG_PREVREGTIME);
            _SenderID = ReadProperty(PROPERTY_REG_SENDERID);
            _GCMToken = ReadProperty(PROPERTY_REG_GCMID);
            _PackageName = ReadProperty(PROPERTY_REG_PACKAGE);
            _DeviceInfoFileName = ReadProperty(PROPERTY_REG_DEVINFOFILE);
            // Each read returns "" for an absent key or when no context is set; an identifier
            // regenerated below exists only in memory until the next WriteProperies.
            _UDID = ReadProperty(PROPERTY_REG_TUTKDEVIMEI);
            //沒有儲存的識別碼時重新產生
            if (_UDID.length() <= 0)
                _UDID = UDIDProduce();
            Tools.Log.Print(2, "------------------------------------------------------------------------");
            Tools.Log.Print(2, _ServiceName + " read GCM token : " + _GCMToken);
            Tools.Log.Print(2, _ServiceName + " read Sender ID : " + _SenderID);
            Tools.Log.Print(2, _ServiceName + " read Package : " + _PackageName);
            Tools.Log.Print(0, _ServiceName + " read UDID token : " + _UDID);
            Tools.Log.Print(0, _ServiceName + " read DeviceInfoFileName : " + _DeviceInfoFileName);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
    //=========================================================================================================================
    //Update Registry Time
    public static void UpdateRegTime(long time) {
        try {
            // Stored as a decimal string, e.g. 1700000000 becomes "1700000000"; UpdateRegTime(0)
            // stores "0", which is non-empty and therefore written.
            _PrevRegTime = time + "";
            WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
    //=========================================================================================================================
    //Update Last Push Time
    public static void UpdateLastPushTime(long time) {
        try {
            // ReadProperies does not restore _LastPushTime; GetLastPushTime reads straight from
            // preferences instead.
            _LastPushTime = String.valueOf(time);
            WriteProperty(PROPERTY_MSG_LASTPUSHTIME, _LastPushTime);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
    //========================================================
    //Get LastPush Time
    public static String GetLastPushTime() {
        try {
            // Returns "" when nothing was stored, no context is set or the read throws.
            return ReadProperty(PROPERTY_MSG_LASTPUSHTIME);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return "";
    }
    //=========================================================================================================================
    private static void WriteProperies() {
        try {
            // Writes the six registration values under their keys; each empty value is skipped by
            // WriteProperty, so it leaves the previously stored entry in place.
            WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
            WriteProperty(PROPERTY_REG_SENDERID, _SenderID);
            WriteProperty(PROPERTY_REG_GCMID, _GCMToken);
            WriteProperty(PROPERTY_REG_PACKAGE, _PackageName);
            WriteProperty(PROPERTY_REG_DEVINFOFILE, _DeviceInfoFileName);
            WriteProperty(PROPERTY_REG_TUTKDEVIMEI, _UDID);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
    //=========================================================================================================================
    private static String ReadProperty(String key) {
        try {
            // Without a context no preferences file can be opened, so "" is returned for every
            // key.
            if (_Parent == null)
                return "";
            if (key.length() <= 0)
                return null;
            // The preferences file is named after the context's package, so every key in this
            // class lives in that one file.
            SharedPreferences prefs = _Parent.getSharedPreferences(_Parent.getPackageName(), Context.MODE_PRIVATE);
            // A missing key yields the default "".
            String result = prefs.getString(key, "");
            if (result.length() >= 0)
                return result;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return "";
    }
    //=========================================================================================================================
    private static void WriteProperty(String key, String value) {
        try {
            if (_Parent == null)
                return;
            // An empty key or value is never written, so this method cannot clear a stored entry.
            if (key.length() <= 0 || value.length() <= 0)
                return;
            SharedPreferences prefs = _Parent.getSharedPreferences(_Parent.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // commit() writes synchronously and returns only after the value is stored.
            editor.commit();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
    //=========================================================================================================================
    //產生裝置識別碼
    private static String UDIDProduce() {
        try {
            if (_Parent == null)
                return "";
            // Identifier generation needs the context; with none set "" is returned, which then
            // stops RegGCMToken, UpdateDevice and RemoveDevice at their empty-UDID check.
            return Tools.GetDeviceUDID(_Parent);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return "";
    }
    //=========================================================================================================================
    public static void RegGCMToken(String uid, int detectInterval) {
        try {
            // Both the token and the UDID must be non-empty, otherwise no request is started.
            if (_GCMToken.length() <= 0 || _UDID.length() <= 0)
                return;
            // Runs on a new thread because HttpTool performs blocking network I/O.
            new ThreadTPNS(_Parent, uid, detectInterval, ThreadTPNS.reg_RegistryGCMToken).start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
    //=========================================================================================================================
	//註冊後台伺服器 裝置
    public static void UpdateDevice(String uid, int detectInterval) {
        try {
            if (_GCMToken.length() <= 0 || _UDID.length() <= 0)
                return;
            // The worker first asks the manager whether this uid is already registered and returns
            // without a request if so.
            new ThreadTPNS(_Parent, uid, detectInterval, ThreadTPNS.reg_RegistryDevice).start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
    //=========================================================================================================================
    public static void RemoveDevice(String uid) {
        try {
            if (_GCMToken.length() <= 0 || _UDID.length() <= 0)
                return;
            // Interval 0 is sent because unmapping has no detection interval of its own.
            new ThreadTPNS(_Parent, uid, 0, ThreadTPNS.reg_UnRegistryDevice).start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
    //=========================================================================================================================
    public static class ThreadTPNS extends Thread {
        /**
         * Attempts per worker; they run back to back with no delay between them, e.g. without a
         * network all six return "" almost at once.
         */
        private static final int Request_Count = 6;
        //註冊推播 Token
        public final static int reg_RegistryGCMToken = 0x00;
        //取消 註冊裝置資訊
        public final static int reg_UnRegistryDevice = 0x01;
        //註冊 UUID,duration time
        public final static int reg_RegistryDevice = 0x02;
        //同步註冊資訊
        public final static int reg_SyncRegistryDevice = 0x03;
        //=========================================================================================================================
        private Context mContext = null;
        /**
         * One of the reg_ constants, selecting the branch in run(); any other value runs no
         * branch, leaves message empty and only logs the failure.
         */
        private int mReg = 0;
        /**
         * Sent as the "interval" query parameter; for token registration it is forwarded to
         * UpdateDevice.
         */
        private int mInterval = 0;
        /**
         * uid to map; null or empty means token registration does not go on to device mapping.
         */
        private String mUID = "";
        //=========================================================================================================================
        //註冊 UUID,偵測時間,註冊類型
        public ThreadTPNS(Context context, String uid, int interval, int reg) {
            mContext = context;
            mReg = reg;
            mInterval = interval;
            mUID = uid;
            Log.i("xxxxxxxxxx","  come in uid  kkkk-----" + mUID);
        }
        //=========================================================================================================================
        @Override
        public void run() {
            try {
                // Without a context HttpTool cannot check connectivity or broadcast, so the worker
                // exits.
                if (mContext == null)
                    return;
                //=========================================================================
				//電話系統
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                //========================================================
				//版本
                String appver = DatabaseManagerV1.get_appver(mContext);
                //========================================================
				//裝置識別碼
                String udid = UDIDProduce();
                //========================================================
				//裝置版本
                String osver = android.os.Build.VERSION.RELEASE;
                //========================================================
				//裝置型號
                String model = android.os.Build.MODEL.replace(" ", "%20");
                //========================================================
				//語言
                String lang = Locale.getDefault().getLanguage();
                // index outlives the loops: after a break it is below Request_Count, and after six
                // unsuccessful attempts it equals Request_Count, which each check after a loop
                // relies on.
                int index = 0;
                // Stays "" if no branch runs or every attempt fails, which triggers the final
                // failure log; only the model has its spaces replaced, e.g. "Pixel 7" becomes
                // "Pixel%207", while other values go into the query unchanged.
                String message = "";
                //========================================================
				//註冊推播 Token
                if (mReg == reg_RegistryGCMToken) {
					//是否有初始化Token(Google)
                    if (GooglePushManager.sharedGooglePushManager().isInitToken()) {
						//mUID註冊裝置
                        if (mUID != null && mUID.length() > 0) {
                            // Token already initialised: the registration request is skipped and
                            // the worker goes straight to mapping the uid, if one was given.
                            Log.i("xxxxxxxxxx","update device");
                            UpdateDevice(mUID, mInterval);
                        }
                        return;
                    }
                    //註冊推播 Token , 最多呼叫6次 , 最下面確認是否有註冊成功
                    for (index = 0; index < Request_Count; index++) {
                        // Rechecked before each attempt, so a change in the manager's state ends
                        // the loop without sending another request.
                        if (GooglePushManager.sharedGooglePushManager().isInitToken()) {
							//mUID註冊裝置
                            if (mUID != null && mUID.length() > 0) {
                                Log.i("xxxxxxxxxx","update device");
                                UpdateDevice(mUID, mInterval);
                            }
                            return;
                        }
                        //註冊推播 Token
                        message = new HttpTool(mContext).Get(_ServerURL + "?" + //
                                "cmd=reg_client" + "&" + //
                                "token=" + _GCMToken + "&" + //
                                "appid=" + _PackageName + "&" + //
                                "dev=0" + "&" + //
                                "udid=" + udid + "&" + //
                                "os=android" + "&" + //
                                "lang=" + lang + "&" + //
                                "osver=" + osver + "&" + //
                                "appver=" + appver + "&" + //
                                "model=" + model);
                        //更新註冊時間
                        UpdateRegTime(System.currentTimeMillis() / 1000);
                        // The registration time is updated after every attempt, failed or not.
                        Log.i("xxxxxxxxxx","reg_RegistryGCMToken  index" + message);
                        // An empty reply (no connection, an HTTP error status or an exception in
                        // HttpTool) moves on to the next attempt; a non-empty reply without the
                        // success words also falls through to a retry.
                        if (message.length() <= 0)
                            continue;
                        // Case-insensitive match on "success" or "login", e.g. a reply "Login OK"
                        // counts as registered.
                        if (message.toLowerCase().contains("success") || message.toLowerCase().contains("login")) {
                            Tools.Log.Print(2, "IOTCPushMessageService RegistryGCMToken : Success");
                            GooglePushManager.sharedGooglePushManager().notifytGoogleGCMSuccess();
                            //註冊裝置資訊
                            if (mUID != null && mUID.length() > 0) {
                                Log.i("xxxxxxxxxx",mUID + " begin  register " + mInterval);
                                UpdateDevice(mUID, mInterval);
                            }
                            // break leaves index below Request_Count, so message keeps the reply
                            // and the failure block below is skipped.
                            break;
                        }
                    }
                    //全部嘗試都失敗
                    if (index >= Request_Count)
                        message = "";
					//沒有註冊上推播 Token
                    if (message.length() <= 0) {
                        // Reached after six failed attempts: the registration time is reset to 0,
                        // the in-memory token cleared, the values persisted and the manager told
                        // of the failure.
                        Log.i("xxxxxxxxxx","reg_RegistryGCMToken fail ");
                        UpdateRegTime(0);
                        //清空 Google 推播Token
                        _GCMToken = "";
                        //寫入Shared資料 
                        WriteProperies();
                        //通知Google 推播 失敗
                        GooglePushManager.sharedGooglePushManager().notifyGoogleGCMFail();
						//印出失敗
                        Tools.Log.Print(2, "IOTCPushMessageService RegistryGCMToken : Fail");
                    }
                } else if (mReg == reg_UnRegistryDevice) {
					//取消 註冊裝置資訊
                    for (index = 0; index < Request_Count; index++) {
                        //取消 mUID 裝置對應
                        message = new HttpTool(mContext).Get(_ServerURL + "?" + //
                                "cmd=unreg_mapping" + "&" + //
                                "appid=" + _PackageName + "&" + //
                                "uid=" + mUID + "&" + //
                                "udid=" + udid + "&" + //
                                "os=android" + "&" + //
                                "interval=" + mInterval);
						//取消成功
                        if (message.length() > 0 && (message.toLowerCase().contains("success") || message.toLowerCase().contains("updated"))) {
                            // Unmapping accepts "success" or "updated" in the reply, unlike token
                            // registration, which accepts "login".
                            Tools.Log.Print(2, "IOTCPushMessageService UnRegistryDevice : Success");
                            break;
                        }
                        //失敗
                        Log.i("xxxxxxxxxx","reg_UnRegistryDevice  index:" + index + "  " + message);
                    }
					//取消 註冊裝置資訊失敗
                    if (index >= Request_Count) {
                        // All six attempts failed; unlike the other branches, no manager callback
                        // is made here.
                        Log.i("xxxxxxxxxx","reg_UnRegistryDevice fail ");
                        message = "";
                    }
                } else if (mReg == reg_RegistryDevice) {
					//mUID註冊裝置
                    if (GooglePushManager.sharedGooglePushManager().isRegisterDevice(mUID))
                        return;
					//註冊 UUID,duration time
                    for (index = 0; index < Request_Count; index++) {
                        //註冊 UUID. 
                        message = new HttpTool(mContext).Get(_ServerURL + "?" + //
                                "cmd=reg_mapping" + "&" + //
                                "appid=" + _PackageName + "&" + //
                                "uid=" + mUID + "&" + //
                                "udid=" + udid + "&" + //
                                "os=android" + "&" + //
                                "interval=" + mInterval);
                        Log.i("xxxxxxxxxx",mUID + " reg_RegistryDevice  index:" + index + "  " + Thread.currentThread().getName());
						//註冊成功
                        if (message.length() > 0 && (message.toLowerCase().contains("success") || message.toLowerCase().contains("updated"))) {
                            Log.i("xxxxxxxxxx","IOTCPushMessageService Mapping : Success");
                            // Success and failure of a mapping are both reported to the manager
                            // per uid.
                            GooglePushManager.sharedGooglePushManager().notifyGooglePush_DeviceSuccess(mUID);
                            break;
                        }
                    }
					//註冊失敗
                    if (index >= Request_Count) {
                        Log.i("xxxxxxxxxx",mUID + " reg_RegistryDevice  fail");
                        // Reached only after six attempts without a success reply.
                        GooglePushManager.sharedGooglePushManager().notifyGooglePush_DeviceFail(mUID);
                        message = "";
                    }
                } else if (mReg == reg_SyncRegistryDevice) {
					//=========================================
                    JSONObject postdata = new JSONObject();
                    // The sync request sends a JSON body by POST and puts the uid, not the
                    // generated device identifier, in its "udid" field.
                    postdata.put("cmd", "sync");
                    postdata.put("udid", mUID);
                    postdata.put("token", _GCMToken);
                    postdata.put("appid", _PackageName);
                    postdata.put("os", "android");
					//由Json物件產生傳送內容
                    StringEntity entity = new StringEntity(postdata.toString());
					//請求註冊
                    for (index = 0; index < Request_Count; index++) {
						//註冊 Token,PackageName,UDID , 反回值message
                        message = new HttpTool(mContext).Post(_ServerURL, entity);
						//註冊成功
                        if (message.length() > 0 && (message.toLowerCase().contains("success") || message.toLowerCase().contains("updated")))
                            break;
						//SyncRegistryDevice失敗
                        Log.i("xxxxxxxxxx","reg_SyncRegistryDevice  index:" + index + "  " + message);
                    }
					//reg_SyncRegistryDevice失敗輸出
                    if (index >= Request_Count) {
                        // Six attempts without a "success" or "updated" reply.
                        Log.i("xxxxxxxxxx","reg_SyncRegistryDevicefail");
                        message = "";
                    }
                }
                // Shared by every branch, e.g. a failed mapping logs "TPNS call API FAIL : method
                // type --> 2".
                if (message.length() <= 0)
                    Tools.Log.Print(3, "TPNS call API FAIL : method type --> " + mReg);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }
    //=========================================================================================================
    //HttpTool
    private static class HttpTool {
        //=========================================================================================================================
        private Context _Context = null;
		//=========================================================================================================
		//HttpTool
        public HttpTool(Context context) {
            // The context is used for connectivity checks and for result broadcasts.
            _Context = context;
        }
        //=========================================================================================================
        //檢查網路狀態
        private boolean IsConnected() {
            try {
                if (_Context == null)
                    return false;
                boolean result = false;
                // getActiveNetworkInfo returns null when no network is active, which counts as
                // disconnected.
                ConnectivityManager cm = (ConnectivityManager) _Context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected())
                    result = true;
                return result;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return false;
        }
        //=========================================================================================================================
        //HTTP GET 並廣播結果
        private String Get(String url) {
            // Returns "" for a null URL, no connection or any exception; BasicResponseHandler
            // throws for status codes of 300 and above, so those also yield "".
            String result = "";
            DefaultHttpClient client = null;
            try {
                if (url == null)
                    return result;
                if (!IsConnected())
                    return result;
                // A new client is created per request and its connection manager is shut down in
                // finally.
                client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                get.addHeader("Content-Type", "application/x-www-form-urlencoded");
				//送出請求
                String message = client.execute(get, new BasicResponseHandler());
                if (message != null) {
                    result = message;
					//廣播結果
                    Intent myintent = new Intent(_ServiceName);
                    myintent.putExtra("result", message);
                    _Context.sendBroadcast(myintent);
                }
                Tools.Log.Print(2, "Http Get : " + (message != null ? "SUCCESS" : "FAIL") + " --> " + url);
                Tools.Log.Print(0, "Http Get result : " + result.trim());
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            } finally {
                // Runs on every path once the client exists, releasing its connections even after
                // an exception.
                if (client != null)
                    client.getConnectionManager().shutdown();
            }
            return result;
        }
        //=========================================================================================================
        private String Post(String url, StringEntity json) {
            // Same empty-string rules as Get: a null URL, no connection, a status of 300 or above,
            // or any exception yields "".
            String result = "";
            DefaultHttpClient client = null;
            try {
                if (url == null)
                    return result;
                if (!IsConnected())
                    return result;
                client = new DefaultHttpClient();
                HttpPost post = new HttpPost(url);
                post.addHeader("Content-Type", "application/x-www-form-urlencoded");
                // The entity is sent as given; the sync branch builds it once and passes the same
                // object to every attempt.
                post.setEntity(json);
                String message = client.execute(post, new BasicResponseHandler());
                if (message != null) {
                    result = message;
                    //廣播結果
                    Intent myintent = new Intent(_ServiceName);
                    myintent.putExtra("result", message);
                    _Context.sendBroadcast(myintent);
                }
                Tools.Log.Print(2, "Http Post : " + (message != null ? "SUCCESS" : "FAIL") + " --> " + url);
                Tools.Log.Print(0, "Http Post result : " + result.trim());
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            } finally {
                if (client != null)
                    client.getConnectionManager().shutdown();
            }
            return result;
        }
    }
    //=========================================================================================================================
    private static Class<?> _MainClass;
    /**
     * Context shared by all static helpers; set by onMessageReceived, RegistryGCM,
     * RegistryGCMByUUID and by ReadProperies when given a non-null context.
     */
    public static Context _Parent;
    /**
     * Used as the broadcast action for HTTP results and as the prefix of registration log lines.
     */
    public static String _ServiceName = "Mars_IOTCServers";
    public static String _SenderID = "";
    public static String _GCMToken = "";
    public static String _PrevRegTime = "";
    public static String _LastPushTime = "";
    public static String _PackageName = "";
    public static String _DeviceInfoFileName = "";
	//= post parm udid
    public static String _UDID = "";
	private static PowerManager.WakeLock sWakeLock;
    private static final Object LOCK = IOTCPushMessageService2.class;
	/**
	 * Preference keys, one per persisted value, all stored in the package-named preferences file.
	 */
	private static final String PROPERTY_REG_PREVREGTIME = "IOTC_REG_PREVREGTIME";
    private static final String PROPERTY_REG_SENDERID = "IOTC_REG_SENDERID";
    private static final String PROPERTY_REG_GCMID = "IOTC_REG_GCMID";
    private static final String PROPERTY_REG_PACKAGE = "IOTC_REG_PACKAGE";
    private static final String PROPERTY_REG_DEVINFOFILE = "IOTC_REG_DEVINFOFILE";
    private static final String PROPERTY_REG_TUTKDEVIMEI = "IOTC_REG_TUTKDEVIMEI";
    private static final String PROPERTY_MSG_LASTPUSHTIME = "PUSH_MSG_LASTPUSHTIME";
    //=========================================================================================================================
    public static String _ServerURL = "https://p2pserver1.vendor.example:8888/tpns/apns.php";
}
