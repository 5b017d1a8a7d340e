package net.mivorio.dev24266.app223441;

/** How podcast episodes are played. */
public enum PlayerType {
  STREAM
}
