package com.zendetec.lagu.despacito.versi.jawa;

/**
 * How the audio screens play remote tracks.
 */
public enum PlayerType {
  STREAM
}
