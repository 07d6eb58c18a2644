/*
 * Holds just a Context. The builder rejects a null context, while the package-private no-argument
 * constructor lets RootCheckSymbols create an empty instance and set the field directly.
 */
package com.telsarix.enginesdk.rootcheck;

import android.content.Context;

public class TamperDetectionElement {
    Context context;
    TamperDetectionElement() {

    }
    private TamperDetectionElement(TamperDetectionBuilder builder) {
        this.context = builder.context;
    }

    public static class TamperDetectionBuilder {
        private Context context;

        public TamperDetectionBuilder(Context context) {
            if(context == null) {
                throw new IllegalArgumentException("context cannot be null.");
            }
            this.context = context;
        }

        public TamperDetectionElement build() {
            return new TamperDetectionElement(this);
        }
    }
}
