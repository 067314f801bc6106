/*
 * STREAM is the only value, so every screen sends ordinal 0.
 */
package com.belletix.djalanwalkeroffline;

/**
 * How the screens have their tracks played: through AudioService, which streams or reads them
 * itself. The screens send its ordinal as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
