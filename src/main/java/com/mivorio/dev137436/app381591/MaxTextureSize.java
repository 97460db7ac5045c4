/*
 * Both static fields stay at Java's default of 0 until some code assigns them, and every reader
 * shares the same values.
 */
package com.mivorio.dev137436.app381591;

/** The largest bitmap the hardware canvas draws, measured by MaxTextureSizeLinearLayout. */
final class MaxTextureSize {
    static int width;
    static int height;

    private MaxTextureSize() {
    }
}
