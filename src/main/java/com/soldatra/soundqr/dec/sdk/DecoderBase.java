/*
 * Abstract base class that takes a Context in its constructor but keeps nothing from it.
 */
package com.soldatra.soundqr.dec.sdk;

import android.content.Context;

abstract class DecoderBase {
   private static final String TAG = "a";

   @SuppressWarnings("unused")
   private int count = 0;

   public DecoderBase(Context context) {
   }
}
