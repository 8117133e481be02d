package com.samsung.sdraw;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares strings in natural sort order.
 * 
 * @see {@link Comparator}
 */
class NaturalOrderComparator implements Serializable, Comparator<Object> {

    /**
     * Compares the leading runs of digits of two strings by their numeric value.
     * 
     * @param a string
     * @param b string
     * @return negative, zero, or positive
     */
    int compareChunks(String a, String b) {
        // The first differing digit sets the bias, but a longer digit run still wins; for example
        // "123" is greater than "99".
        for (int ai = 0, bi = 0, bias = 0; ; ai++, bi++)
        {
            char ca = charAt(a, ai);
            char cb = charAt(b, bi);

            if (!Character.isDigit(ca) && !Character.isDigit(cb))
            {
                return bias;
            }
            else if (!Character.isDigit(ca))
            {
                return -1;
            }
            else if (!Character.isDigit(cb))
            {
                return +1;
            }
            else if (ca < cb)
            {
                if (bias == 0)
                {
                    bias = -1;
                }
            }
            else if (ca > cb)
            {
                if (bias == 0)
                    bias = +1;
            }
            else if (ca == 0 && cb == 0)
            {
                return bias;
            }
        }
    }

    /**
     * Compares strings by utilizing natural comparison; the contiguous number unit in the strings is compared by decimal number.
     */
    @Override
    public int compare(Object o1, Object o2) {
        String a = o1.toString();
        String b = o2.toString();

        for (int ai = 0, bi = 0; ; ai++, bi++) {
            char ca = charAt(a, ai);
            char cb = charAt(b, bi);

            // Leading zeros and spaces are skipped before each character position, so "007" and
            // "7" compare as equal numbers.
            int zeroa = 0, zerob = 0;
            
            while (Character.isSpaceChar(ca) || ca == '0') {
                if (ca == '0') {
                    zeroa++;
                }
                else {
                    // only count consecutive zeroes
                    zeroa = 0;
                }
                
                ca = charAt(a, ++ai);
            }

            while (Character.isSpaceChar(cb) || cb == '0') {
                if (cb == '0') {
                    zerob++;
                } 
                else {
                    // only count consecutive zeroes
                    zerob = 0;
                }
                cb = charAt(b, ++bi);
            }

            // Compare the contiguous number unit by the decimal property
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                // Equal numeric runs give 0 here, and comparison then goes on character by
                // character.
                int bias = compareChunks(a.substring(ai), b.substring(bi));
                if (bias != 0) {
                    return bias;
                }
            }

            // When both strings run out, the one with more skipped zeros sorts later, so "7" comes
            // before "07".
            if (ca == 0 && cb == 0) {
                // The numbers with more zeroes sort later
                return zeroa - zerob;
            }

            if (ca < cb) {
                return -1;
            } else if (ca > cb) {
                return +1;
            }
        }
    }

    /**
     * @param a string source
     * @param i index of the string
     * @return the character at {@code i}-th index in the given string or '\0' if {@code i} isn't in the range of the string
     */
    static char charAt(String a, int i) {
        // Past the end, 0 acts as a sentinel, and it sorts below every other character.
        return i >= a.length() ? 0 : a.charAt(i);
    }
}
