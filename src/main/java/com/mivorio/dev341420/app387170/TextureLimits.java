package com.mivorio.dev341420.app387170;

/**
 * The largest bitmap a hardware canvas can draw, as MaxTextureSizeLinearLayout reads it; 0 until then.
 */
final class TextureLimits {
    /**
     * Zero means not yet known; check it before using it as a limit.
     */
    static int maxWidth;
    static int maxHeight;
}
