/*
 * Keeps a reference to the GameSource passed to its constructor.
 */
package settings;

import game.GameSource;

public class SettingsHolder {
    private final GameSource settings;

    public SettingsHolder(GameSource settings) {
        this.settings = settings;
    }
}
