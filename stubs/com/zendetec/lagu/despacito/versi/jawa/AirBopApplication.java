package com.zendetec.lagu.despacito.versi.jawa;

import android.app.Application;

/**
 * Stand-in for the push-messaging SDK's application base class, which can't be had here:
 * a plain Application that registers for no messages.
 */
public class AirBopApplication extends Application {
}
