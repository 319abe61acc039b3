package com.quarotor.branded.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.quarotor.branded.R;

/**
 * The launcher. A tapped push reaches it with the push's extras (see ParseReceiver.onPushOpen).
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher's only view is a text view showing the app name.
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        setContentView(title);
    }
}
