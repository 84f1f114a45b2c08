/*
 * Shows one station and drives the playback service for it. The station's name and language come
 * from MainActivity.categorieList at the index in the launch extra. The activity binds to
 * MyService in onStart and unbinds in onPause, and because the service is also started, it keeps
 * playing after unbinding. Play and stop taps call the bound service, and status codes it
 * broadcasts locally are shown in a text view while the screen is resumed.
 */
package me.lorvavel;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class RadioListenActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener {
  /**
   * Read from the launch extra, defaulting to 1, which is the second list entry.
   */
  int position;
   TextView title,lang;
    Intent playIntent;
    /**
     * True between onServiceConnected and an unbind or disconnect. It guards unbindService so the
     * activity only unbinds a live binding.
     */
    boolean mServiceConnected;
    ImageButton play,pause;
    MusicReceiver musicReceiver = new MusicReceiver();
    /**
     * Null until the first connection, and it stays set after unbinding.
     */
    MyService myservice;
    ServiceConnection musicConnection;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_listen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Listen to Radio");
        setSupportActionBar(toolbar);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        lang = (TextView) findViewById(R.id.language);
        position = getIntent().getIntExtra("mosksjs",1);
        play=(ImageButton)findViewById(R.id.play);
        pause =(ImageButton)findViewById(R.id.stop);
        title = (TextView) findViewById(R.id.title);
        if(MainActivity.categorieList!=null) {
            title.setText(MainActivity.categorieList.get(position).getName());
            lang.setText("Language: "+MainActivity.categorieList.get(position).getLang());
        }
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The order matters. setPosition builds the notification, setUrl must come before
              // initMusicPlayer, and myservice is set only after onServiceConnected. A tap before
              // then, or with no station list, does nothing.
              if(myservice==null||MainActivity.categorieList==null)return;
              myservice.setPosition(position);
              myservice.setUrl(MainActivity.categorieList.get(position).getUrl());
                myservice.initMusicPlayer();
            }
        });
        // Stops only a player that is playing. One still preparing reports false from isPlaying
        // and is left alone.
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myservice!=null&&myservice.isPlaying()) {
                  myservice.stopMusicPlayer();
                }
            }
        });
        Typeface tf = Typeface.createFromAsset(getAssets(),"Raleway-SemiBold.ttf");
        title.setTypeface(tf);
        lang.setTypeface(tf);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


    }
    /**
     * Compares each running service's class name with the given class's full name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    @Override
    protected void onStart() {
        super.onStart();
        playIntent = new Intent(this, MyService.class);
        bindservice();
    }
    /**
     * Makes a new connection object on each call. If the service is not running, it binds with
     * BIND_AUTO_CREATE and also starts it, so the service outlives the unbind in onPause. If it is
     * running, it binds only when not already connected.
     */
    private void bindservice() {
        musicConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.e("RadioListenActivity","On  service connected");
                mServiceConnected = true;
                MyService.MusicBinder binder = (MyService.MusicBinder) service;
                myservice = binder.getService();

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mServiceConnected = false;
                Log.e("RadioListenActivity", "Service disconnected");
            }
        };
        if(!isMyServiceRunning(MyService.class)){
            if (mServiceConnected) {
                unbindService(musicConnection);
                mServiceConnected = false;
            }
            bindService(new Intent(this, MyService.class), musicConnection, Context.BIND_AUTO_CREATE);
            startService(new Intent(this,MyService.class));
        }
        else{
            if(!mServiceConnected) {
                bindService(new Intent(this, MyService.class), musicConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so status updates reach the UI only while the
        // activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(musicReceiver, new IntentFilter("com.example.action.PLAY"));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_radio_listen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding does not stop playback, because the service was started as well as bound.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(musicReceiver);
        if(mServiceConnected) {
            unbindService(musicConnection);
            mServiceConnected = false;
        }
    }
    /**
     * Maps status codes to text and colour. For example, 3 shows "Buffering" in orange. A missing
     * extra defaults to 2 ("Stopped"), and unknown codes leave the text unchanged.
     */
    public class MusicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            TextView status = (TextView) findViewById(R.id.status);
            Typeface tf = Typeface.createFromAsset(getAssets(),"Raleway-SemiBold.ttf");
            status.setTypeface(tf);
            int playstatus = intent.getIntExtra("playstatus", 2);
            switch (playstatus) {
                case 1: {
                    status.setText("Playing");
                    status.setTextColor(getResources().getColor(R.color.green));
                    break;
                }
                case 2: {
                    status.setText("Stopped");
                    status.setTextColor(getResources().getColor(R.color.pink));
                    break;
                }
                case 3: {
                    status.setText("Buffering");
                    status.setTextColor(getResources().getColor(R.color.orange));
                    break;
                }
                case 4: {
                    status.setText("Radio is offline or Streaimg error");
                    status.setTextColor(getResources().getColor(R.color.red));
                    break;
                }
                case 5: {
                    status.setText("Preparing please wait");
                    status.setTextColor(getResources().getColor(R.color.blue));
                    break;
                }
            }
        }
    }
}
