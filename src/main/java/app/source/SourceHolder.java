/*
 * Holds a single GameSource reference, set once at construction.
 */
package app.source;

import app.game.GameSource;

public class SourceHolder {
    private final GameSource source;

    public SourceHolder(GameSource source) {
        super();
        this.source = source;
    }
}
