/*
 * Moves game entries from two app-private directories, "purchased_games" and "game_data", into
 * destination directories chosen by the caller. migrate runs both passes, and each pass moves
 * every entry the extension filter accepts, through FileUtils.move. A failed move is logged and
 * marks the result false without stopping the rest. hasGameData checks only the private
 * "game_data" directory for matching entries.
 */
package app.loader;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Locale;

/**
 * Move game data from old locations to new locations.
 */
public class GameDataMigrator
{

    private static final String TAG = "GameDataMigrator";

    /**
     * Compares the absolute path lowercased in the US locale, so "GAME.TZX" matches ".tzx";
     * entries that are not directories are rejected before any extension is checked.
     */
    private FileFilter gameFileFilter = new FileFilter() {
        private final String[] extensions = new String[] {
                ".tap", ".tzx", ".szx", ".z80"
        };

        @Override
        public boolean accept(File pathname)
        {
            if (!pathname.isDirectory()) return false;
            for (String ext : extensions)
                if (pathname.getAbsolutePath().toLowerCase(Locale.US).endsWith(ext))
                    return true;
            return false;
        }
    };

    private Context context;

    private File purchasedDir;

    private File gameDataDir;

    public GameDataMigrator(Context context, File purchasedDir, File gameDataDir)
    {
        this.context = context;
        this.purchasedDir = purchasedDir;
        this.gameDataDir = gameDataDir;
    }

    public static boolean hasGameData(Context context)
    {
        // Built only to reach the instance filter; the null directories are never read by
        // hasGameData.
        GameDataMigrator migrator = new GameDataMigrator(context, null, null);

        // Context.getDir creates the directory if needed, so an app with no data gets an empty
        // listing and false.
        File gameDir = context.getDir("game_data", Context.MODE_PRIVATE);
        File[] files = gameDir.listFiles(migrator.gameFileFilter);
        if (files != null && files.length > 0) return true;

        return false;
    }

    /**
     * Moves all games found in the private purchased games directory to
     * {@code purchasedDir}.
     */
    private boolean migratePurchasedGames()
    {
        File purchasedGamesDir = context.getDir("purchased_games", Context.MODE_PRIVATE);

        File[] files = purchasedGamesDir.listFiles(gameFileFilter);
        // listFiles yields null on an I/O error, and that is reported as a failed migration.
        if (files == null) return false;

        boolean success = true;
        for (File file : files) {
            File dest = new File(purchasedDir, file.getName());
            try {
                // Each entry keeps its name under purchasedDir; one failed move does not stop the
                // others.
                FileUtils.move(file, dest);
            } catch (IOException e) {
                Log.e(TAG, String
                        .format("Failed to migrate '%s' to '%s", file.getPath(), dest.getPath()));
                success = false;
            }
        }

        return success;
    }

    /**
     * Moves all game data found in the private game data directory to
     * {@code gameDataDir}.
     */
    private boolean migrateGameData()
    {
        File gameData = context.getDir("game_data", Context.MODE_PRIVATE);

        File[] files = gameData.listFiles(gameFileFilter);
        if (files == null) return false;

        boolean success = true;
        for (File file : files) {
            File dest = new File(gameDataDir, file.getName());
            try {
                FileUtils.move(file, dest);
            } catch (IOException e) {
                Log.e(TAG, String
                        .format("Failed to migrate '%s' to '%s", file.getPath(), dest.getPath()));
                success = false;
            }
        }

        return success;
    }

    /**
     * Returns true if successful
     */
    public boolean migrate()
    {
        boolean success = migratePurchasedGames();
        // &= does not short-circuit, so the game data pass runs even when the purchased games pass
        // failed.
        success &= migrateGameData();
        return success;
    }
}
