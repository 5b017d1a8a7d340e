package net.mivorio.dev24266.app223441;

import java.util.concurrent.atomic.AtomicInteger;

/** A new request code for each PendingIntent, so that equal intents are not merged. */
public class IdGenerator {

  private static final AtomicInteger nextId = new AtomicInteger(1);

  public static int next() {
    return nextId.getAndIncrement();
  }
}
