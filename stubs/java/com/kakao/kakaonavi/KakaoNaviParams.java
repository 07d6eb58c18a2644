// Stand-in for the Kakao navigation SDK's request: destination and options.
package com.kakao.kakaonavi;

public class KakaoNaviParams {

    final Location destination;
    final NaviOptions options;

    private KakaoNaviParams(Location destination, NaviOptions options) {
        this.destination = destination;
        this.options = options;
    }

    public static Builder newBuilder(Location destination) {
        return new Builder(destination);
    }

    public static class Builder {
        private final Location destination;
        private NaviOptions options = NaviOptions.newBuilder().build();

        Builder(Location destination) {
            this.destination = destination;
        }

        public Builder setNaviOptions(NaviOptions options) {
            this.options = options;
            return this;
        }

        public KakaoNaviParams build() {
            return new KakaoNaviParams(destination, options);
        }
    }
}
