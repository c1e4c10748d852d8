/**
 * Fixed-point helpers using 8 fractional bits; angles use 4096 units per full turn.
 */
public final class FixedMath {
    private FixedMath() {}

    /**
     * Example: 3 becomes 768; 256 represents 1.0.
     */
    public static int toFixed(final int a) {
        return a << 8;
    }

    /**
     * The arithmetic shift floors toward negative infinity, so -1 becomes -1 rather than 0, while
     * 640 becomes 2.
     */
    public static int toInt(final int a) {
        return a >> 8;
    }

    public static int degreesToFixed(final int degrees) {
        // Conversion to angle units truncates before the shift: 90 degrees gives 1024 units, but 1
        // degree gives 11 units rather than 11.37.
        return toFixed(degrees * 4096 / 360);
    }

    public static int multiply(final int a, final int b) {
        // Example: 384 (1.5) times 512 (2.0) is 196608, and shifting by 8 gives 768 (3.0); the raw
        // product must fit in an int.
        return a * b >> 8;
    }

    public static int divide(final int a, final int b) {
        // Example: 768 (3.0) divided by 512 (2.0) is 196608 / 512 = 384 (1.5). Because a is
        // shifted before dividing, magnitudes from 2^23 up overflow, and a b of zero throws
        // ArithmeticException.
        return (a << 8) / b;
    }

    private static int divToFixed(final int a, final int b) {
        // Divides first, so the quotient's fraction is lost: 5 / 2 gives 2 << 8 = 512.
        return (a / b << 8);
    }

    public static int sqrt(final int n) {
        // large values are scaled down by a square factor first to avoid overflow
        if (n > 44721 * 2) {
            int factor = 2;
            int reduced = n;
            while (reduced > 44721 * 2) {
                // reduced is about n / factor^2 with its low 8 bits cleared, and the root is
                // multiplied back by factor. Example: n 200000 with factor 2 gives 195 << 8 =
                // 49920, whose root 3568 times 2 yields 7136.
                reduced = divToFixed(n, toFixed(factor * factor));
                if (reduced >= 44721 * 2) {
                    ++factor;
                }
            }
            return multiply(integerSqrt(reduced), toFixed(factor));
        }
        return integerSqrt(n);
    }

    /**
     * Treats n as an 8-fraction-bit value and returns its root in the same format, since
     * sqrt(n/256)*256 equals sqrt(n)*16. The root is floored to an integer first, so results move
     * in steps of 16. Example: 1024 (4.0) has integer root 32, and 32 << 4 = 512 (2.0).
     */
    private static int integerSqrt(final int n) {
        if (n < 0) {
            throw new ArithmeticException("Negative value sent to FGFixed.sqrt()");
        }
        if (n == 0) {
            return 0;
        }
        boolean done = false;
        int high = n + 1;
        int low = 0;
        int mid = high / 2;
        int bigRoot = 0;
        // binary search for the integer square root
        while (!done) {
            final int square = mid * mid;
            if (square > n) {
                if (mid - 1 == low) {
                    bigRoot = low;
                    done = true;
                }
                high = mid;
                mid = low + (high - low) / 2;
            } else if (square < n) {
                if (mid + 1 == high) {
                    bigRoot = mid;
                    done = true;
                }
                low = mid;
                mid += (high - low) / 2;
            } else {
                bigRoot = mid;
                done = true;
            }
        }
        return bigRoot << 4;
    }

    public static int sin(final int angle) {
        // The fraction of the angle is dropped, and the whole units are wrapped into 0..4095 and
        // looked up. The result has 8 fraction bits, so an angle of toFixed(1024) gives 256.
        return interpolate(sineTable, wrapAngle(toInt(angle)));
    }

    public static int cos(final int angle) {
        return interpolate(cosineTable, wrapAngle(toInt(angle)));
    }

    /**
     * The result is in 0..4095; a negative multiple of 4096 maps to 0.
     */
    private static int wrapAngle(final int angle) {
        int wrapped;
        if (angle < 0) {
            // Example: -100 gives (4096 - 100) % 4096 = 3996.
            wrapped = (4096 - -angle % 4096) % 4096;
        } else {
            wrapped = angle % 4096;
        }
        return wrapped;
    }

    public static int atan2(final int x, final int y) {
        if (x == 0) {
            if (y > 0) {
                return degreesToFixed(90);
            }
            if (y < 0) {
                return degreesToFixed(270);
            }
            return 0;
        } else {
            // Only the magnitude of y/x is looked up, giving a first-quadrant angle that the sign
            // checks below mirror into the right quadrant.
            int ratio = divide(y, x);
            if (ratio < 0) {
                ratio = -ratio;
            }
            int lower = -1;
            int upper = -1;
            // Linear search for the pair of entries that brackets ratio, where entry j pairs with
            // angle j*16 units. Example: x and y both toFixed(1) give ratio 256, bracketed at j
            // 32, so the angle is toFixed(512).
            for (int j = 0; j < FixedMath.atanTable.length - 1; ++j) {
                if (ratio >= FixedMath.atanTable[j] && ratio < FixedMath.atanTable[j + 1]) {
                    lower = j;
                    upper = j + 1;
                    break;
                }
            }
            int angle;
            if (lower != -1) {
                final int lowerValue = FixedMath.atanTable[lower];
                final int upperValue = FixedMath.atanTable[upper];
                final int valueSpan = upperValue - lowerValue;
                final int lowerAngle = toFixed(lower * 16);
                final int angleSpan = toFixed(upper * 16) - lowerAngle;
                final int offset = ratio - lowerValue;
                angle = lowerAngle + divide(multiply(offset, angleSpan), valueSpan);
            } else {
                // A ratio at or beyond the last entry is treated as a vertical direction.
                angle = degreesToFixed(90);
            }
            int result;
            // With y zero and x negative the second branch matches first, so the result is 180
            // degrees.
            if (x > 0 && y >= 0) {
                result = angle;
            } else if (x < 0 && y >= 0) {
                result = degreesToFixed(180) - angle;
            } else if (x < 0 && y <= 0) {
                result = degreesToFixed(180) + angle;
            } else {
                result = degreesToFixed(360) - angle;
            }
            return result;
        }
    }

    private static int interpolate(final int[] array, final int n) {
        // Each entry covers 4096 / length units, and the last entry interpolates toward the first,
        // so the curve wraps. Example with 64 entries: n 100 falls in entry 1 (value 25, next 50,
        // span 64..128) and gives 25 + 36*25/64 = 39.
        final int index = n * array.length / 4096;
        final int nextIndex = index + 1;
        final int value = array[index];
        int nextValue;
        if (nextIndex == array.length) {
            nextValue = array[0];
        } else {
            nextValue = array[nextIndex];
        }
        final int start = index * 4096 / array.length;
        final int end = nextIndex * 4096 / array.length;
        return value + (n - start) * (nextValue - value) / (end - start);
    }

    /**
     * 64 entries, one per 64 angle units, in 8-fraction-bit fixed point.
     */
    public static final int[] sineTable = { 0, 25, 50, 74, 98, 121, 142, 162, 181, 198, 213, 226, 237, 245, 251, 255, 256, 255, 251, 245, 237, 226, 213, 198, 181, 162, 142, 121, 98, 74, 50, 25, 0, -25, -50, -74, -98, -121, -142, -162, -181, -198, -213, -226, -237, -245, -251, -255, -256, -255, -251, -245, -237, -226, -213, -198, -181, -162, -142, -121, -98, -74, -50, -25, };

    /**
     * Same layout as sineTable.
     */
    public static final int[] cosineTable = { 256, 255, 251, 245, 237, 226, 213, 198, 181, 162, 142, 121, 98, 74, 50, 25, 0, -25, -50, -74, -98, -121, -142, -162, -181, -198, -213, -226, -237, -245, -251, -255, -256, -255, -251, -245, -237, -226, -213, -198, -181, -162, -142, -121, -98, -74, -50, -25, 0, 25, 50, 74, 98, 121, 142, 162, 181, 198, 213, 226, 237, 245, 251, 255, };

    /**
     * 65 ascending entries; the bracket search relies on the order, and entry j pairs with angle
     * j*16 units, so the last reaches 1024.
     */
    public static final int[] atanTable = { 0, 6, 13, 19, 25, 32, 38, 44, 51, 57, 64, 71, 78, 85, 92, 99, 106, 113, 121, 129, 137, 145, 153, 162, 171, 180, 190, 200, 210, 221, 232, 244, 256, 269, 282, 297, 312, 328, 345, 363, 383, 404, 427, 452, 479, 509, 541, 578, 618, 664, 715, 775, 844, 925, 1022, 1140, 1287, 1475, 1726, 2076, 2599, 3471, 5211, 10428, 20000, };
}
