package com.jaldemex.casacam;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.GooglePushManager;
import com.torsavio.partial.IOTCPushMessageService2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The device list: each stored device with its snapshot, name, UID and connection status. A tap
 * opens the live view, the events button the event list; the add button stores a new device.
 */
public class MainActivity extends AppCompatActivity {
    public static MainActivity _this = null;
    /**
     * 1 while this screen is in front, else 0.
     */
    public static int n_mainActivity_Status = 0;
    public static String _SaveImageDir = null;

    private DeviceListAdapter mAdapter = null;
    private Timer mStatusTimer = null;

    /**
     * Tells the user which device raised an alarm while this screen is in front.
     */
    private final BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uid = intent.getStringExtra("dev_uid");
            DeviceInfo device = DatabaseManager.Get(uid, 0);
            Toast.makeText(context, getString(R.string.txtAlarmFrom, device != null ? device.NickName : uid), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Answers the push registration: a failed or expired token registration registers the saved
     * token again, a registered token maps every stored device, a failed mapping maps that device
     * again.
     */
    private final GooglePushManager.GooglePushLister mPushLister = new GooglePushManager.GooglePushLister() {
        @Override
        public void onInitGoogleGCMFail() {
            IOTCPushMessageService2.ReadProperies(getApplicationContext());
            IOTCPushMessageService2.RegGCMToken("", 0);
        }

        @Override
        public void onInitGoogleGCMSuccess() {
            for (DeviceInfo device : DatabaseManager.GetAll()) {
                IOTCPushMessageService2.UpdateDevice(device.UID, 0);
            }
        }

        @Override
        public void onInitGooglePush_DeviceFail(String uid) {
            IOTCPushMessageService2.UpdateDevice(uid, 0);
        }

        @Override
        public void onInitGooglePush_DeviceSuccess(String uid) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            _this = this;
            DatabaseManager.Init(this);
            IOTCPushMessageService2.ReadProperies(getApplicationContext());
            GooglePushManager.sharedGooglePushManager().setLis(mPushLister);
            IOTCPushMessageService2.RegGCMToken("", 0);
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            _SaveImageDir = (dir != null ? dir : getFilesDir()).getAbsolutePath();
            setContentView(R.layout.activity_main);
            mAdapter = new DeviceListAdapter();
            ListView list = findViewById(R.id.device_list);
            list.setEmptyView(findViewById(R.id.txt_no_device));
            list.setAdapter(mAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OpenDevice(LiveViewActivity.class, (DeviceInfo) mAdapter.getItem(position));
                }
            });
            findViewById(R.id.btn_add_device).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowAddDeviceDialog();
                }
            });
            IntentFilter filter = new IntentFilter(MainActivity.class.getName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mPushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mPushReceiver, filter);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        n_mainActivity_Status = 1;
        mAdapter.Reload();
        mStatusTimer = new Timer(true);
        mStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        n_mainActivity_Status = 0;
        mStatusTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mPushReceiver);
        if (_this == this) {
            _this = null;
        }
    }

    private void OpenDevice(Class<?> screen, DeviceInfo device) {
        Bundle bundle = new Bundle();
        bundle.putString("dev_uid", device.UID);
        bundle.putInt("camera_channel", device.ChannelIndex);
        startActivity(new Intent(this, screen).putExtras(bundle));
    }

    private void ShowAddDeviceDialog() {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_device, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.txtAddDevice)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String uid = ((EditText) view.findViewById(R.id.edt_uid)).getText().toString().trim();
                        String name = ((EditText) view.findViewById(R.id.edt_name)).getText().toString().trim();
                        String password = ((EditText) view.findViewById(R.id.edt_password)).getText().toString();
                        AddDevice(uid, name, password);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void AddDevice(String uid, String name, String password) {
        if (uid.length() <= 0) {
            Toast.makeText(this, R.string.tips_uid_empty, Toast.LENGTH_LONG).show();
            return;
        }
        DatabaseManager.Save(new DeviceInfo(uid, 0, name.length() > 0 ? name : uid, password));
        CameraSet.Remove(uid);
        IOTCPushMessageService2.UpdateDevice(uid, 0);
        mAdapter.Reload();
    }

    public static void ResetAllCamera() {
        CameraSet.ResetAll();
    }

    public static void CloseAllCamera() {
        CameraSet.CloseAll();
    }

    public static String GetConnectStatus(P2PTunnel tunnel, int ch) {
        int text = R.string.connstus_disconnect;
        if (tunnel != null && tunnel.GetStatus() == P2PTunnel.STATUS_CONNECTING) {
            text = R.string.connstus_connecting;
        } else if (tunnel != null && tunnel.IsConnected(ch)) {
            text = R.string.connstus_connected;
        } else if (tunnel != null && tunnel.GetStatus() == P2PTunnel.STATUS_WRONG_PASSWORD) {
            text = R.string.connstus_wrong_password;
        }
        return DatabaseManager._Context.getString(text);
    }

    /**
     * Stores the device (with the snapshot the live view hands over) and refreshes the list.
     */
    public static void UpdateDevice(DeviceInfo device) {
        DatabaseManager.Save(device);
        final MainActivity activity = _this;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.mAdapter.Reload();
                }
            });
        }
    }

    class DeviceListAdapter extends BaseAdapter {
        private List<DeviceInfo> mDevices = new ArrayList<>();

        /**
         * Only keeps the adapter passed in; it has no behaviour.
         */
        class AdapterReference {
            final MainActivity.DeviceListAdapter adapter;

            AdapterReference(MainActivity.DeviceListAdapter deviceListAdapter) {
                this.adapter = deviceListAdapter;
            }
        }

        void Reload() {
            mDevices = DatabaseManager.GetAll();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.listitem_device, parent, false);
            }
            final DeviceInfo device = mDevices.get(position);
            MetaClient.Client client = CameraSet.GetMetaClient(device.UID);
            ImageView snapshot = convertView.findViewById(R.id.img_snapshot);
            if (device.Snapshots[0] != null) {
                snapshot.setImageBitmap(device.Snapshots[0]);
            } else {
                snapshot.setImageResource(R.drawable.bg_striped);
            }
            ((TextView) convertView.findViewById(R.id.txt_name)).setText(device.NickName);
            ((TextView) convertView.findViewById(R.id.txt_uid)).setText(device.UID);
            ((TextView) convertView.findViewById(R.id.txt_status)).setText(GetConnectStatus(client == null ? null : (P2PTunnel) client.GetTunnel(), device.ChannelIndex));
            convertView.findViewById(R.id.btn_events).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenDevice(EventListActivity.class, device);
                }
            });
            return convertView;
        }
    }
}
