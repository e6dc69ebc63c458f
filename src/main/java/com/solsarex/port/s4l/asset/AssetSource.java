package com.solsarex.port.s4l.asset;

import java.io.IOException;
import java.util.List;

/**
 * Name-based view over the game's asset tree.
 */
public interface AssetSource {

  boolean exists(String name);

  /**
   * Returns the whole entry at once. Read failures surface as IOException.
   */
  byte[] read(String name) throws IOException;

  /** Entries under a directory. */
  List<String> list(String dir);
}
