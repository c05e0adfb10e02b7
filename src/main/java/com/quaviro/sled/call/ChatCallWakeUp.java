/*
 * Plays the default ringtone in a loop and vibrates in a repeating pattern until stopped. The
 * isStarted flag turns start into a no-op until stop is called. stop releases the player and drops
 * the vibrator reference, so the next start builds fresh ones. Callers share one instance from
 * getInstance.
 */
package com.quaviro.sled.call;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.annotation.RequiresApi;

import com.quaviro.sled.BaseApplication;

import java.io.IOException;

public class ChatCallWakeUp {
    private static ChatCallWakeUp instance;
    protected Vibrator vibrator;
    protected MediaPlayer mediaPlayer;
    protected boolean isStarted = false;

    public static ChatCallWakeUp getInstance() {
        if (instance == null) {
            instance = new ChatCallWakeUp();
        }
        return instance;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void start(Activity activity){
        // A second start before stop does nothing, so ringing that is already running is not
        // restarted.
        if(isStarted) return;
        isStarted = true;
        try {
            if (mediaPlayer == null) {
                initMediaPlayer(activity);
            } else{
                stopMediaPlayer();
            }
            // initMediaPlayer only sets the data source, so the player is prepared here,
            // synchronously, before playback starts.
            mediaPlayer.prepare();
            mediaPlayer.start();
            if(vibrator == null) {
                initVibrator();
            } else {
                stopVibrator();
            }
            long[] pattern = {2000, 1000, 3000, 1000};
            // The pattern alternates off and on times in milliseconds, repeating from index 2. The
            // device waits 2s, buzzes 1s, waits 3s, buzzes 1s, then repeats the 3s wait and 1s
            // buzz until cancel.
            vibrator.vibrate(pattern, 2);
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void stop(){
        // Clearing the flag first lets the next start run again.
        isStarted = false;
        stopMediaPlayer();
        stopVibrator();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void initMediaPlayer(Activity activity) throws IOException {
        if(mediaPlayer != null) return;
        // Routes the hardware volume keys to the ring stream while this activity is shown; this is
        // skipped for a null, finishing or destroyed activity.
        if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.setVolumeControlStream(AudioManager.STREAM_RING);
        }
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(BaseApplication.Instance, alert);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        // Looping keeps the ringtone playing until stop is called.
        mediaPlayer.setLooping(true);
    }

    protected void stopMediaPlayer(){
        if(mediaPlayer == null) return;
        mediaPlayer.stop();
        mediaPlayer.release();
        // Setting the field to null after release means the next start builds a new player instead
        // of reusing the released one.
        mediaPlayer = null;
    }

    protected void initVibrator(){
        if (vibrator != null) return;
        vibrator = (Vibrator) BaseApplication.Instance.getSystemService(Context.VIBRATOR_SERVICE);
    }

    protected void stopVibrator(){
        if (vibrator == null) return;
        vibrator.cancel();
        vibrator = null;
    }

}
