/*
 * Lists where a game's configuration came from: bundled with the app, purchased, or uploaded.
 */
package app.model;

public enum DataSource {
    UPLOADED, BUNDLED, PURCHASED
}
