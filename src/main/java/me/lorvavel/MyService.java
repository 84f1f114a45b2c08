/*
 * Runs a bound, foreground radio player that streams one URL at a time and reports its state to
 * the screen. A client binds, calls setPosition to build the notification, calls setUrl, then
 * calls initMusicPlayer. That call creates a MediaPlayer, takes a Wi-Fi lock and audio focus, and
 * prepares the stream asynchronously, and onPrepared starts playback. Player and focus events
 * report a status code through a local broadcast and also update the notification text, which is
 * re-posted under id 12. The notification's buttons send broadcasts back to the inner receiver,
 * and mMediaPlayer and wifiLock are the shared state that every teardown path releases together.
 */
package me.lorvavel;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * The service is its own listener for player and focus callbacks, so startmusicplayer and
 * requestAudioFocus both pass this.
 */
public class MyService extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,MediaPlayer.OnPreparedListener{
    /**
     * Null means no stream is loaded. Every release path sets it back to null, so the null checks
     * elsewhere tell whether a player exists.
     */
    MediaPlayer mMediaPlayer = null;
    WifiManager.WifiLock wifiLock;
    private String url;
    AudioManager audioManager;
    MusicReceiver musicReceiver = new MusicReceiver();
    /**
     * Index into MainActivity.categorieList, set by setPosition and used for the notification
     * title and the content intent's extra.
     */
    int position;
    Intent resultIntent;
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        sendPlayStatus(4);
        if(mBuilder!=null) {
            mBuilder.setContentText("Error.....");
            // Using the same id 12 with startForeground replaces the existing notification instead
            // of adding another. Before setPosition has run, mBuilder is null and only the
            // broadcast is sent.
            startForeground(12, mBuilder.build());
        }
       return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e("Music service","onCompletion Happens");
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
       // Buffering start reports 3 and buffering end reports 1. The status 1 broadcast sits inside
       // the mBuilder check, so it is only sent once a notification exists.
       if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START){
           sendPlayStatus(3);
           if(mBuilder!=null) {
               mBuilder.setContentText("Buffering....");
               startForeground(12, mBuilder.build());
           }
        } else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END){
              if(mBuilder!=null) {
                  sendPlayStatus(1);
                  mBuilder.setContentText("Playing....");
                  startForeground(12, mBuilder.build());
              }
        }

        // Returning false leaves the info event marked as not handled.
        return false;
    }
    @Override
    public void onAudioFocusChange(int focusChange) {
       // Focus values not listed here are ignored.
       switch (focusChange){
           // A player stopped by a transient loss is rebuilt by initMusicPlayer, and setVolume below
           // reaches the new instance. A playing one only gets full volume back after a duck.
           case AudioManager.AUDIOFOCUS_GAIN:{
               if(mMediaPlayer!=null){
                   if(!mMediaPlayer.isPlaying()){
                       initMusicPlayer();
                   }
                   mMediaPlayer.setVolume(1.0f,1.0f);
                   Log.e("Music service","Audio foucs gain");
               }
               break;
           }
           case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:{
               if(mMediaPlayer!=null){
                   if(mMediaPlayer.isPlaying()) {
                       // Ducking lowers the volume to 10% on both channels, and only while sound
                       // is playing.
                       mMediaPlayer.setVolume(0.1f, 0.1f);
                   }
                   Log.e("Music service","Audio Loss is short time");
               }
               break;
           }
           // A transient loss stops the player but keeps the instance. GAIN rebuilds a player that
           // is not playing, so it restarts one stopped here.
           case  AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:{
               if(mMediaPlayer!=null){
                     if(mMediaPlayer.isPlaying()){
                         mMediaPlayer.stop();
                     }
                  Log.e("Music service","Audio foucs loss transient");
               }
               break;
           }
           case  AudioManager.AUDIOFOCUS_LOSS:{
                // A permanent loss releases the player and the lock. mMediaPlayer is then null, so
                // a later GAIN skips its branch and playback resumes only through initMusicPlayer.
                if(mMediaPlayer!=null){
                    if(mMediaPlayer.isPlaying()){
                        mMediaPlayer.stop();
                    }
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    wifiLock.release();
                    Log.e("Music service","Audio foucs loss");
                }
               break;
           }
       }
    }

    /**
     * The stored URL is read only by startmusicplayer, so a new URL takes effect at the next
     * initMusicPlayer.
     */
    public void setUrl(String url) {
        Log.e("Music service", "url is set");
        this.url = url;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The notification is built on the first call only. Each call then rebuilds the content intent
     * and title for the given station and re-posts it. For example, position 3 gives the title
     * categorieList.get(3).getName(), and tapping opens RadioListenActivity with the extra set to
     * 3.
     */
    public void setPosition(int position) {
        this.position = position;
       // This must run before mBuilder is used below, because it is what creates mBuilder.
       createNotification();
        // Prepare intent which is triggered if the
        // notification is selected
        resultIntent = new Intent(this, RadioListenActivity.class);
        resultIntent.putExtra("mosksjs", getPosition());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(RadioListenActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT with request code 0 overwrites the extras of the existing
        // PendingIntent, so the tap target follows the latest position.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        // The position must be a valid index in the static list, or get throws.
        mBuilder.setContentTitle(MainActivity.categorieList.get(position).getName());
        startForeground(12, mBuilder.build());
    }

    public String getUrl() {
        return url;
    }

    /**
     * Local binder that hands out the service object itself, so clients in the same process call
     * its methods directly.
     */
    public class MusicBinder extends Binder {
        MyService getService(){
            return MyService.this;
        }
    }

    private final IBinder musicBind = new MusicBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }




    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("Music service", "oncreate get called");
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("appCOnPLAY");
        theFilter.addAction("appCOPAUE");
        theFilter.addAction("appCOnSTOP");
        theFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested when the service is created and again on each play, since after a
        // permanent loss no more focus callbacks arrive.
        int status = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // The request result is only logged, and creation goes on whether focus was granted or
        // not.
        if(status==AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
             Log.e("Music service","Audio manager requst grandted");
        }
        else  if(status==AudioManager.AUDIOFOCUS_REQUEST_FAILED){
            Log.e("Music service","AudioFoucsrequestfailed");
        }
        this.registerReceiver(musicReceiver, theFilter);
    }
    /**
     * Always ends with a fresh player. An existing one is first stopped and released, which sends
     * status 2, so tapping play while playing restarts the stream.
     */
    void initMusicPlayer(){
        if(mMediaPlayer==null){
              startmusicplayer();
        }
        else{
              stopMusicPlayer();
              startmusicplayer();
        }
    }
    void startmusicplayer() {
        mMediaPlayer = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Keeps the Wi-Fi radio active while streaming. Wherever the player is released, so is
        // this lock.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        wifiLock.acquire();
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // If setDataSource fails, status 4 is sent and the method returns before prepareAsync, so
        // no onPrepared follows.
        try {
            mMediaPlayer.setDataSource(getUrl());
        } catch (IOException e) {
            e.printStackTrace();
            sendPlayStatus(4);
            if(mBuilder == null)return;
            mBuilder.setContentText("Error.....");
            startForeground(12, mBuilder.build());
            return;
        }
        // Status 5 is sent before prepareAsync. That call returns at once, and onPrepared or
        // onError fires later.
        sendPlayStatus(5);
        mMediaPlayer.prepareAsync();
        if(mBuilder!=null) {
            mBuilder.setContentText("Preparing-please wait....");
            startForeground(12, mBuilder.build());
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Does nothing when no player exists. Otherwise it tears down the player and lock and reports
     * status 2 ("Stopped"). It serves the pause button, the pause action, the noisy broadcast and
     * initMusicPlayer.
     */
    void stopMusicPlayer(){
        if(mMediaPlayer!=null){
              mMediaPlayer.stop();
              mMediaPlayer.release();
              mMediaPlayer = null;
              wifiLock.release();
            sendPlayStatus(2);
            if(mBuilder!=null) {
                mBuilder.setContentText("Stopped");
                startForeground(12, mBuilder.build());

            }
        }
    }
    /**
     * Also false while a player exists but is still preparing.
     */
    boolean isPlaying(){
        if(mMediaPlayer!=null&&mMediaPlayer.isPlaying()){
            return true;
        }
        return false;
    }
    @Override
    public void onPrepared(MediaPlayer player) {
           player.start();
          sendPlayStatus(1);
        if(mBuilder!=null) {
            mBuilder.setContentText("Playing....");
            startForeground(12, mBuilder.build());
        }
    }
    /**
     * Null until the first createNotification, and the null checks elsewhere skip notification
     * updates until then.
     */
    NotificationCompat.Builder mBuilder;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void createNotification(){
    if(mBuilder==null){
        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_radio_white_24dp)
                .setContentTitle("The app starts playing")
                .setContentText("Hello World!");

        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Intent playIntent = new Intent();
        playIntent.setAction("appCOnPLAY");
        PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(this, 12345, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(R.drawable.ic_play_arrow_black_24dp, "play", pendingIntentPlay);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setOngoing(true);
        Intent pauseIntent = new Intent();
        pauseIntent.setAction("appCOPAUE");
        PendingIntent pendingIntentPause = PendingIntent.getBroadcast(this, 12345, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(R.drawable.ic_pause_black_24dp, "pause", pendingIntentPause);
        Intent clearIntent = new Intent();
        clearIntent.setAction("appCOnSTOP");
        PendingIntent pendingIntentClear = PendingIntent.getBroadcast(this, 12345, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(R.drawable.ic_clear_black_24dp, "clear", pendingIntentClear);

        // Prepare intent which is triggered if the
        // notification is selected
        resultIntent = new Intent(this, RadioListenActivity.class);
        resultIntent.putExtra("mosksjs", getPosition());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(RadioListenActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        // startForeground shows the notification and puts the service in the foreground.
        startForeground(12, mBuilder.build());
        }
    }
    /**
     * Codes: 1 playing, 2 stopped, 3 buffering, 4 error, 5 preparing. 0 is dropped.
     * LocalBroadcastManager delivers only within this app's process.
     */
    private void sendPlayStatus(int status) {
        if(status==0)return;
        Intent intent = new Intent("com.example.action.PLAY");
        intent.putExtra("playstatus", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    @Override
    public boolean stopService(Intent name) {
        if(mMediaPlayer!=null){
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            wifiLock.release();
        }
         unregisterReceiver(musicReceiver);
      return super.stopService(name);
    }


    @Override
    public void onDestroy() {
        if(mMediaPlayer!=null){
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            wifiLock.release();
        }
        unregisterReceiver(musicReceiver);
        audioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    /**
     * Inner receiver, so it reaches the service's fields and methods directly.
     */
    public class MusicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Checked apart from the chain below, so the noisy broadcast (for example, headphones
            // unplugged) always stops playback.
            if(action.equals("android.media.AUDIO_BECOMING_NOISY")){
                MyService.this.stopMusicPlayer();
            }
            if ("appCOnPLAY".equals(action)) {
                MyService.this.initMusicPlayer();
            } else if ("appCOPAUE".equals(action)) {
                MyService.this.stopMusicPlayer();
            }
            else if ("appCOnSTOP".equals(action)) {
                // Removes the foreground notification and cancels id 12. It releases the player
                // directly, so unlike stopMusicPlayer it sends no status broadcast.
                MyService.this.stopForeground(true);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(12);
                  if(mMediaPlayer!=null){
                      mMediaPlayer.stop();
                      mMediaPlayer.release();
                      mMediaPlayer = null;
                      wifiLock.release();
                  }
            }
        }
    }


}
