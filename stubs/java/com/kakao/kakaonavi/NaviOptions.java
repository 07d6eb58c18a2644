// Stand-in for the Kakao navigation SDK's route options.
package com.kakao.kakaonavi;

import com.kakao.kakaonavi.options.CoordType;

public class NaviOptions {

    final CoordType coordType;

    private NaviOptions(CoordType coordType) {
        this.coordType = coordType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private CoordType coordType = CoordType.WGS84;

        public Builder setCoordType(CoordType coordType) {
            this.coordType = coordType;
            return this;
        }

        public NaviOptions build() {
            return new NaviOptions(coordType);
        }
    }
}
