/* Stand-in for the player's native library: LoginActivity loads it by name; the players here are Java. */
