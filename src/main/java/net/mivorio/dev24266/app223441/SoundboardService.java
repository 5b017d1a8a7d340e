/*
 * Plays soundboard clips as a playback service built on AudioService, mapping intent actions to
 * the inherited play, pause, skip, stop, rewind and URL methods in onStartCommand. A PLAY arriving
 * while a clip is already playing seeks to the start first, so pressing a sound again replays it.
 * Audio focus is requested and released as transient, duckable focus, and the result is tracked in
 * the shared focusState field. A receiver registered in onCreate and unregistered in onDestroy
 * pauses playback when the headset is unplugged. Most lifecycle callbacks are left empty.
 */
package net.mivorio.dev24266.app223441;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    @Override
    public final String getPlayAction()
    {
        // onStartCommand compares the same literal strings rather than calling these getters, so
        // changing an action here means changing the matching branch there too.
        return "net.mivorio.dev24266.app223441.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction()
    {
        return "net.mivorio.dev24266.app223441.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction()
    {
        return "net.mivorio.dev24266.app223441.soundboard.action.STOP";
    }   
    @Override
    public final String getSkipAction()
    {
        return "net.mivorio.dev24266.app223441.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction()
    {
        return "net.mivorio.dev24266.app223441.soundboard.action.REWIND";
    }       
    
    @Override
    final int getStreamType()
    {
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getCapabilities()
    {
        // SEEK_TO is the only capability advertised, and play() depends on it to restart a clip.
        return PlayerControl.Capability.SEEK_TO.flag;
    }

    @Override
    final void play(Intent intent)
    {
        // When a clip is already playing, it is rewound to 0 before super.play runs, so a repeated
        // press replays it. If the player is null or cannot seek, super.play is called with the
        // position unchanged.
        if (playbackState == AudioService.PlaybackState.Playing)
        {
            //restart from beginning
            if ((player != null) && player.supports(PlayerControl.Capability.SEEK_TO))
            {
                player.seekTo(0);
            }
        }
        
        super.play(intent);                    
    }
    
    @Override
    protected final void onTrackDuration(String path, long duration)
    {
        
    }
    /**
     * The unplug broadcast is turned into a PAUSE intent and passed straight to onStartCommand,
     * which dispatches it to pause(true).
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            //Pause replay due to headset being unplugged. So call pause from onStartCommand()
            // with a special intent extra
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                Intent pauseIntent = new Intent("net.mivorio.dev24266.app223441.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("net.mivorio.dev24266.app223441.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };
    @Override
    protected final void onPlaybackStarted(){}
    @Override
    protected final void onPlaybackPaused(){}
    @Override
    protected final void onPlaybackStopped(){}    
    
    @Override
    protected final void onPlaybackCompleted(){}
    @Override
    protected final void onUrlSet(String path){}
        
    /**
     * The request is built once and then reused, because abandoning focus on API 26 and later
     * takes the same AudioFocusRequest object that was used to request it.
     */
    protected AudioFocusRequest focusRequest = null;
    @Override
    final AudioFocusRequest getFocusRequest()
    {
        if (focusRequest == null)
        {
            // AudioFocusRequest exists only from API 26, and this getter is called only from the O
            // branches below. Delayed gain is accepted, and the app pauses instead of ducking when
            // focus is lost with ducking allowed.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(getAudioAttributes())
            .setAcceptsDelayedFocusGain(true)
            .setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener(audioFocus)
            .build();
        }
        
        return focusRequest;        
    }

    @Override
    final void requestAudioFocus()
    {
        // focusState becomes Focused only when requestFocus returns true. The Focused check skips
        // repeated requests, and a null audioFocus leaves focusState unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (focusState != AudioService.FocusState.Focused 
                    && audioFocus != null 
                    && audioFocus.requestFocus(getFocusRequest()))
            {
                focusState = AudioService.FocusState.Focused;
            }
        }
        else
        {
            if (focusState != AudioService.FocusState.Focused 
                    && audioFocus != null 
                    && audioFocus.requestFocus(AudioManager.STREAM_MUSIC))
            {
                focusState = AudioService.FocusState.Focused;
            }
        }        
    }
    @Override
    final void abandonAudioFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Focus is released only while Focused. If abandonFocus returns false, focusState
            // stays Focused and the next call tries again.
            if (focusState == AudioService.FocusState.Focused 
                    && audioFocus != null 
                    && audioFocus.abandonFocus(getFocusRequest()))
            {
                focusState = AudioService.FocusState.NoFocus;
            }
        }
        else
        {
            if (focusState == AudioService.FocusState.Focused 
                    && audioFocus != null 
                    && audioFocus.abandonFocus())
            {
                focusState = AudioService.FocusState.NoFocus;
            }
        }
    }    
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            // The receiver is registered on the application context and must be unregistered from
            // that same context in onDestroy. If registration throws, the exception is swallowed
            // and the service runs without pausing on unplug.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception e)
        {}
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Any exception is swallowed, for example when the receiver was never registered
            // because onCreate failed to register it.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception e)
        {}
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        setPlaybackState(AudioService.PlaybackState.Playing);
        
        // The notification reads as the title followed by the localized "playing" text in
        // parentheses.
        String playing = getTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        setNotificationText(playing);
        updateNotification();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent and any unrecognised action both fall through to return without doing
        // anything.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("net.mivorio.dev24266.app223441.soundboard.action.PLAY".equals(action))
            {
                play(intent);
            }
            else if ("net.mivorio.dev24266.app223441.soundboard.action.PAUSE".equals(action))
            {
                pause(true);
            }
            else if ("net.mivorio.dev24266.app223441.soundboard.action.SKIP".equals(action))
            {
                skip();
            }
            else if ("net.mivorio.dev24266.app223441.soundboard.action.STOP".equals(action))
            {
                stop();
            }
            else if ("net.mivorio.dev24266.app223441.soundboard.action.REWIND".equals(action))
            {
                rewind();
            }
            else if ("net.mivorio.dev24266.app223441.soundboard.action.URL".equals(action))
            {
                handleUrl(intent);
            }
            else if ("net.mivorio.dev24266.app223441.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("net.mivorio.dev24266.app223441.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so no
        // null-intent restart is requested.
        return Service.START_NOT_STICKY;
    }    
}
