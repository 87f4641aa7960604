import java.util.Random;

/**
 * Fixed-point helpers. Court values carry 8 fraction bits, so 256 is 1.0: one court unit, one
 * unit per second, or one second.
 */
public final class MathUtil
{
    private static final Random random = new Random();

    public static final int toFixed(int n)
    {
        return n << 8;
    }

    public static final int toInt(int value)
    {
        return value >> 8;
    }

    /**
     * whole.hundredths, so scaleDecimal(5, 54) is 5.54.
     */
    public static final int scaleDecimal(int whole, int hundredths)
    {
        // The fraction is scaled before dividing: (54 << 8) / 100 is 138, so 5.54 is 1280 + 138 =
        // 1418.
        return ( whole << 8 ) + ( hundredths << 8 ) / 100;
    }

    public static final int multiply(int a, int b)
    {
        // The product is taken as a long, so it can't overflow before the shift: 512 * 384 >> 8 is
        // 768, which is 2.0 * 1.5 = 3.0.
        return (int) ( (long) a * b >> 8 );
    }

    public static final int divide(int a, int b)
    {
        // Shifting the dividend first keeps the fraction bits. A b of 0 throws
        // ArithmeticException.
        return (int) ( ( (long) a << 8 ) / b );
    }

    public static final int square(int a)
    {
        return multiply( a, a );
    }

    /**
     * Digit-by-digit root of value << 8, so the result is fixed point too.
     */
    public static final int sqrt(int value)
    {
        // The start bit 1L << 40 is an even power of two above any value << 8. For example,
        // sqrt(1024), which is 4.0, gives 512, which is 2.0.
        long rest = (long) value << 8;
        long root = 0;
        for ( long bit = 1L << 40; bit != 0; bit >>= 2 )
        {
            if ( rest >= root + bit )
            {
                rest -= root + bit;
                root = ( root >> 1 ) + bit;
            }
            else
            {
                root >>= 1;
            }
        }
        return (int) root;
    }

    public static final int abs(int a)
    {
        return a < 0 ? -a : a;
    }

    /**
     * A random value from 0 to n units.
     */
    public static final int randomUpTo(int n)
    {
        // The remainder may be negative, and abs folds it back into 0 to toFixed(n).
        return Math.abs( random.nextInt() % ( toFixed(n) + 1 ) );
    }
}
