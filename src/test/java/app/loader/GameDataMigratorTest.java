/*
 * Checks GameDataMigrator against legacy folders made with Context.getDir. Game folders are moved
 * into the given purchased and game data folders. A folder named notes.txt and a loose file stay
 * behind. hasGameData turns false once the move is done.
 */
package app.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GameDataMigratorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each game folder gets a game_data.xml holding the folder's own name, so the test can tell
     * which copy arrived where.
     */
    private static File game(File dir, String name) throws IOException {
        File game = new File(dir, name);
        game.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(game, "game_data.xml"))) {
            out.write(name.getBytes());
        }
        return game;
    }

    @Test
    public void movesOldGameFoldersAndLeavesTheRest() throws IOException {
        File oldPurchased = context.getDir("purchased_games", Context.MODE_PRIVATE);
        File oldData = context.getDir("game_data", Context.MODE_PRIVATE);
        game(oldPurchased, "Bought.TZX");
        game(oldData, "saved.z80");
        // This folder has a game_data.xml like the real games, yet it must not be moved.
        game(oldData, "notes.txt");
        new File(oldData, "loose.tap").createNewFile();
        File purchased = Files.createTempDirectory("purchased").toFile();
        File gameData = Files.createTempDirectory("data").toFile();

        // hasGameData is true before the move and false after it, even though notes.txt and
        // loose.tap are still in the old folder.
        assertTrue(GameDataMigrator.hasGameData(context));
        assertTrue(new GameDataMigrator(context, purchased, gameData).migrate());

        assertEquals("Bought.TZX", new String(Files.readAllBytes(new File(purchased, "Bought.TZX/game_data.xml").toPath())));
        assertTrue(new File(gameData, "saved.z80/game_data.xml").isFile());
        // Comparing the whole listings proves that nothing besides the two games was copied.
        assertArrayEquals(new String[] { "Bought.TZX" }, purchased.list());
        assertArrayEquals(new String[] { "saved.z80" }, gameData.list());
        assertTrue(new File(oldData, "notes.txt").isDirectory());
        assertTrue(new File(oldData, "loose.tap").isFile());
        assertFalse(GameDataMigrator.hasGameData(context));
    }
}
