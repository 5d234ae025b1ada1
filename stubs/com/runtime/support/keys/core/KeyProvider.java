// Stand-in for the runtime library's KeyProvider, which no registry serves.
// It derives no key: the key would only decode ProductUuids' hidden strings, and those stay hidden.
package com.runtime.support.keys.core;

public class KeyProvider {

    public static KeyProvider create(long first, long second, Object context) {
        return new KeyProvider();
    }

    public long derive(long seed) {
        throw new UnsupportedOperationException("KeyProvider stand-in: the hidden strings are not decoded");
    }
}
