/* Stand-in for the game's native library libgame.so: empty, so that System.loadLibrary("game") succeeds. */
