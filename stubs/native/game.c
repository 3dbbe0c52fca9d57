/* Stand-in for the game's native library (libgame.so: engine and game code), which is not part of
 * this repository. It is built empty so that System.loadLibrary("game") finds a library to load. */
