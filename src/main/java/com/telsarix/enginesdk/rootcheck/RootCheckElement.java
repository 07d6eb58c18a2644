/*
 * Carries the settings for one root check request: a Context, a period, a delay, a scope bit set
 * and string properties. RootCheckElementBuilder collects and validates these values, and build()
 * hands the builder to the private constructor. The package-private constructor takes raw values
 * with no checks at all. After construction only the scope can change, through addScope and
 * removeScope.
 */
package com.telsarix.enginesdk.rootcheck;

import android.content.Context;

import com.telsarix.enginesdk.RootChecker;

import java.util.HashMap;

public class RootCheckElement {
    final Context context;
    final int periodMs;
    final int delayMs;
    int scope;
    final HashMap<String, String> properties;

    private RootCheckElement(RootCheckElementBuilder builder) {
        this.context = builder.context;
        // The value accumulated by addFlags becomes periodMs; the builder has no separate period
        // setter.
        this.periodMs = builder.flags;
        this.delayMs = builder.delay;
        this.scope = builder.scope;
        // The element keeps the builder's own map object, so putProperty calls made on the builder
        // after build() also appear here.
        this.properties = builder.properties;
    }

    /*package*/  RootCheckElement(Context context, int flags, int delay, int scope, HashMap<String, String> properties) {
        this.context = context;
        this.periodMs = flags;
        this.delayMs = delay;
        this.scope = scope;
        this.properties = properties;
    }

    public Context getContext() {
        return context;
    }

    public int getDelayMs() {
        return delayMs;
    }

    public int getPeriodMs() {
        return periodMs;
    }

    public int getScope() {
        return scope;
    }

    public void removeScope(@RootChecker.CheckScope int scope) {
        // Clears the given bits: a scope of 7 with removeScope(2) gives 7 & ~2 = 5.
        this.scope = this.scope & (~scope);
    }

    public void addScope(@RootChecker.CheckScope int scope) {
        this.scope = this.scope | scope;
    }

    public static class RootCheckElementBuilder {
        private int flags;
        private int delay;
        /**
         * Starts at 7, with the three low bits set; the builder's addScope can only add bits to
         * this, never clear them.
         */
        private int scope = 7;
        private HashMap<String, String> properties = new HashMap<>();
        private Context context;

        public RootCheckElementBuilder(Context context) {
            this.flags = 0;
            this.delay = 0;
            this.context = context;
        }

        public RootCheckElementBuilder addFlags(int flags) {
            this.flags = this.flags | flags;
            return this;
        }

        public RootCheckElementBuilder setDelay(int delay) {
            // Clamps to the range 5..600: setDelay(3) stores 5 and setDelay(1000) stores 600. If
            // setDelay is never called, the delay stays 0.
            if (delay < 5) {
                this.delay = 5;
            } else if (delay > 600) {
                this.delay = 600;
            } else {
                this.delay = delay;
            }
            return this;
        }

        public RootCheckElementBuilder addScope(int scope) {
            this.scope = this.scope | scope;
            return this;
        }

        public RootCheckElementBuilder putProperty(String key, String value) {
            // Only these two keys are accepted. A null key throws NullPointerException from
            // equals, while a null value is stored.
            if(key.equals("detect-selfdebugger") ||
            key.equals("default-scope")){
                properties.put(key, value);
            } else {
                throw new IllegalArgumentException("Invalid check property key");
            }
            return this;
        }

        public RootCheckElement build() {
            if (context == null) {
                throw new IllegalStateException("context null");
            } else {
                return new RootCheckElement(this);
            }
        }
    }
}
