/*
 * Integer bit helpers. One tests for a power of two and the other rounds up to one by copying the
 * highest set bit into every lower bit.
 */
package cn.lanbetec.opengl;

public final class BitUtils
{

    public BitUtils()
    {
    }

    public static boolean isPowerOfTwo(int i)
    {
        // i & -i keeps only the lowest set bit, so only a single-bit value equals it; zero also
        // passes, because 0 & 0 is 0.
        int j = -i;
        return (i & j) == i;
    }

    public static int nextPowerOfTwo(int i)
    {
        // Decrementing first keeps exact powers unchanged: 8 becomes 7, which smears to 7 and
        // returns 8, while 5 becomes 4, then 7, and returns 8.
        i--;
        i |= i >>> 16;
        i |= i >>> 8;
        i |= i >>> 4;
        i |= i >>> 2;
        i |= i >>> 1;
        return i + 1;
    }
}
