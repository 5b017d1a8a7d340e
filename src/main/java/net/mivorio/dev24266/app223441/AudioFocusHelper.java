package net.mivorio.dev24266.app223441;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * AudioService's audio focus: asks for it and gives it back, each true on success. A loss pauses
 * the player, and the focus coming back resumes it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

  private final AudioService service;
  private final AudioManager audioManager;

  AudioFocusHelper(AudioService service) {
    this.service = service;
    audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
  }

  /** False also when the gain is delayed: onAudioFocusChange then tells of it. */
  boolean requestFocus(AudioFocusRequest request) {
    return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  boolean requestFocus(int streamType) {
    return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  boolean abandonFocus(AudioFocusRequest request) {
    return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  boolean abandonFocus() {
    return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  /** A loss for good drops the focus; a loss for a while or a duck keeps the request, to resume on the gain. */
  @Override
  public void onAudioFocusChange(int focusChange) {
    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
      service.focusState = AudioService.FocusState.Focused;
      service.playIfPaused(null);
    } else {
      if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
        service.focusState = AudioService.FocusState.NoFocus;
      }
      service.pauseIfPlaying();
    }
  }
}
