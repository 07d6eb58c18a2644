// Stand-in for the Kakao navigation SDK's destination: a name and x (longitude), y (latitude).
package com.kakao.kakaonavi;

public class Location {

    final String name;
    final double x;
    final double y;

    private Location(String name, double x, double y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }

    public static Builder newBuilder(String name, double x, double y) {
        return new Builder(new Location(name, x, y));
    }

    public static class Builder {
        private final Location location;

        Builder(Location location) {
            this.location = location;
        }

        public Location build() {
            return location;
        }
    }
}
