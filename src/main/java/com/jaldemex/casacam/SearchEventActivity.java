package com.jaldemex.casacam;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Picks the time range and channel of the event list, then goes back to it.
 */
public class SearchEventActivity extends AppCompatActivity {
    private static final String FORMAT = "yyyy/MM/dd HH:mm";
    public static long _StartTime = 0;
    public static long _EndTime = 0;
    /**
     * -1 for all channels, else the 0-based channel.
     */
    public static int _Channel = -1;

    private EditText mStart, mEnd;
    private Spinner mChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_event);
        SimpleDateFormat format = new SimpleDateFormat(FORMAT);
        mStart = findViewById(R.id.edt_start);
        mEnd = findViewById(R.id.edt_end);
        mChannel = findViewById(R.id.spn_channel);
        mStart.setText(format.format(new Date(_StartTime)));
        mEnd.setText(format.format(new Date(_EndTime)));
        mChannel.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.search_channels)));
        mChannel.setSelection(_Channel + 1);
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Search();
            }
        });
    }

    private void Search() {
        long start, end;
        try {
            SimpleDateFormat format = new SimpleDateFormat(FORMAT);
            start = format.parse(mStart.getText().toString()).getTime();
            end = format.parse(mEnd.getText().toString()).getTime();
        } catch (ParseException e) {
            Toast.makeText(this, getString(R.string.tips_time_format, FORMAT), Toast.LENGTH_LONG).show();
            return;
        }
        if (end < start) {
            Toast.makeText(this, R.string.tips_end_before_start, Toast.LENGTH_LONG).show();
            return;
        }
        _StartTime = start;
        _EndTime = end;
        _Channel = mChannel.getSelectedItemPosition() - 1;
        EventFragmentOld._isFromSearchEvent = true;
        finish();
    }
}
