/*
 * Deterministic 64-bit generator over sixteen longs seeded through java.util.Random, so the same
 * seed, including the fixed default, repeats the same sequence.
 */
package com.samsung.sdraw;

import java.util.Random;

class XorShiftRandom {
    protected long state[];
    protected int index;

    public XorShiftRandom(long seed) {
        state = new long[16];
        index = 0;

        Random r = new Random();
        r.setSeed(seed);

        for (int i = 0; i < state.length; i++) {
            state[i] = r.nextLong();
        }
    }

    public XorShiftRandom() {
        this(1234567890L);
    }

    public long nextLong() {
        long a, b, c, d;
        a = state[index];
        c = state[( index + 13 ) & 15];
        b = a ^ c ^ ( a << 16 ) ^ ( c << 15 );

        c = state[( index + 9 ) & 15];
        c ^= ( c >> 11 );

        a = state[index] = b ^ c;
        // Adding 15 and masking with 15 steps index back one slot, wrapping from 0 to 15.
        index = ( index + 15 ) & 15;
        d = state[index];
        state[index] = a ^ ( ( ~0x25BBD2DF & ( a << 5 ) ) ^ d ^ ( b ^ b << 18 ) ^ ( c << 28 ) ^ ( d << 2 ) );

        return state[index];
    }

    public float nextFloat() {
        // nextLong can be negative, so the result spans about -1 to 1 rather than 0 to 1.
        return (float) nextLong() / Long.MAX_VALUE;
    }
}
