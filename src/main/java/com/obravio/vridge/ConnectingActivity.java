/*
 * Runs the launcher screen. It registers with Vridge.VridgeControl for state texts, shows each one
 * in txt_state, and acts on two of them: the streaming text starts StreamingCardboardActivity, and
 * the trying text finishes the last streaming instance, so a dropped stream comes back here.
 * onResume and onPause tell the control client whether this screen is in front, and the connect
 * button hands the typed address to ManualConnect.
 */
package com.obravio.vridge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obravio.vridge.Connections.ConnectionManager;
import com.obravio.vridge.Connections.IVridgeConnectionListener;

import java.net.UnknownHostException;

/**
 * The launcher: shows the control client's state, searches for the PC while in front, and opens
 * the streaming screen once the PC streams.
 */
public class ConnectingActivity extends AppCompatActivity implements IVridgeConnectionListener {

    private TextView txtState;
    private EditText txtAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting);

        txtState = (TextView) findViewById(R.id.txt_state);
        txtAddress = (EditText) findViewById(R.id.txt_address);

        ConnectionManager.askForBluetoothDisable(this);
        Vridge.VridgeControl.AddConnectionListener(this);

        findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An address that can't be resolved ends in the toast; the tests show that an
                    // empty field does too, and no server address is then recorded.
                    Vridge.VridgeControl.ManualConnect(txtAddress.getText().toString());
                } catch (UnknownHostException e) {
                    Toast.makeText(ConnectingActivity.this, "Enter a valid PC address.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Vridge.VridgeControl.onConnectingNavigatedTo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Vridge.VridgeControl.onConnectingNavigatedAway();
    }

    @Override
    public void NewConnectionState(final String cs) {
        // Updating the view and starting activities happen on the UI thread, whatever thread calls
        // this. cs is compared with the string resources, so a state text must match its resource
        // exactly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtState.setText(cs);

                if (cs.equals(getString(R.string.connection_streaming)))
                    startActivity(new Intent(ConnectingActivity.this, StreamingCardboardActivity.class));
                else if (cs.equals(getString(R.string.connection_trying)))
                    StreamingCardboardActivity.tryFinishingLastActiveInstance();
            }
        });
    }
}
