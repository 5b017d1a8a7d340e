package net.mivorio.dev24266.app223441;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/** AudioService's player of one track: a MediaPlayer that starts as soon as it is prepared. */
class PlayerControl implements MediaPlayer.OnPreparedListener {

  /** What a player can do, each a flag of AudioService.getCapabilities(). */
  enum Capability {
    SEEK_TO(2);

    final int flag;

    Capability(int flag) {
      this.flag = flag;
    }
  }

  private final MediaPlayer mediaPlayer = new MediaPlayer();
  private final AudioService service;
  private final int capabilities;

  PlayerControl(AudioService service, int capabilities) {
    this.service = service;
    this.capabilities = capabilities;
    mediaPlayer.setAudioStreamType(service.getStreamType());
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(service);
    mediaPlayer.setOnErrorListener(service);
  }

  /** Prepares a file or URL. */
  void prepare(String path) throws IOException {
    mediaPlayer.setDataSource(path);
    mediaPlayer.prepareAsync();
  }

  void prepare(AssetFileDescriptor asset) throws IOException {
    mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    asset.close();
    mediaPlayer.prepareAsync();
  }

  /** Playback starts here, before the service's onPrepared, which a subclass may override. */
  @Override
  public void onPrepared(MediaPlayer mp) {
    mp.start();
    service.onPrepared(mp);
  }

  boolean supports(Capability capability) {
    return (capabilities & capability.flag) != 0;
  }

  void start() {
    mediaPlayer.start();
  }

  void pause() {
    mediaPlayer.pause();
  }

  void seekTo(int position) {
    mediaPlayer.seekTo(position);
  }

  int getPosition() {
    return mediaPlayer.getCurrentPosition();
  }

  int getDuration() {
    return mediaPlayer.getDuration();
  }

  void release() {
    mediaPlayer.release();
  }
}
