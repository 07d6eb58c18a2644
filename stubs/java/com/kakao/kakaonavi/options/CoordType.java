// Stand-in for the Kakao navigation SDK's coordinate systems.
package com.kakao.kakaonavi.options;

public enum CoordType {
    WGS84
}
