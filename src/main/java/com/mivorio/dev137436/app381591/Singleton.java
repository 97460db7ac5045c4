/*
 * Class with a private constructor whose single instance is created in a nested holder when that
 * holder is first accessed.
 */
package com.mivorio.dev137436.app381591;

public final class Singleton {
    private Singleton() {
    }

    static final class InstanceHolder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
