// Stand-in for ML Kit's ink (the library is not served here); see README.md.
package com.google.mlkit.vision.digitalink.recognition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Ink {
    final List<Stroke> strokes;

    private Ink(List<Stroke> strokes) {
        this.strokes = Collections.unmodifiableList(strokes);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Stroke> strokes = new ArrayList<>();

        public Builder addStroke(Stroke stroke) {
            strokes.add(stroke);
            return this;
        }

        public Ink build() {
            return new Ink(new ArrayList<>(strokes));
        }
    }

    public static final class Stroke {
        final List<Point> points;

        private Stroke(List<Point> points) {
            this.points = Collections.unmodifiableList(points);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final List<Point> points = new ArrayList<>();

            public Builder addPoint(Point point) {
                points.add(point);
                return this;
            }

            public Stroke build() {
                if (points.isEmpty()) throw new IllegalStateException("A stroke needs a point");
                return new Stroke(new ArrayList<>(points));
            }
        }
    }

    public static final class Point {
        final float x;
        final float y;

        private Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * The timestamp is dropped in this stub, whereas ML Kit keeps it on the point and returns
         * it from getTimestamp.
         */
        public static Point create(float x, float y, long timestamp) {
            if (!Float.isFinite(x) || !Float.isFinite(y)) throw new IllegalArgumentException("Point must be finite");
            return new Point(x, y);
        }
    }
}
