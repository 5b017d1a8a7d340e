// Stand-in for the ad service's configuration: only the ad slot kind the screens name.
package net.mivorio.dev24266.app223441;

public class AdConfig {

  public enum Placement {
    CONTENT
  }
}
