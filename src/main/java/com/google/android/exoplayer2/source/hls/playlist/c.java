/*
 * Holds one shared constant, created once when the class is initialized.
 */
package com.google.android.exoplayer2.source.hls.playlist;

import com.google.android.exoplayer2.upstream.Loader;

public final class c implements Loader.b<Object> {
  public static final e a = new b();
}
