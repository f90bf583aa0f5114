/*
 * Runs GameDataMigrator on a background thread, using the purchased-games and game-data
 * directories that App supplies. On the main thread, a true result records the migration in
 * SettingsStore. Whether the run succeeds, fails or is cancelled, a GAMES_MIGRATED broadcast is
 * sent so receivers can stop waiting.
 */
package com.telmero.telmero;

import android.content.Intent;
import android.os.AsyncTask;

import com.telmero.telmero.system.App;

import app.loader.GameDataMigrator;
import app.model.SettingsStore;

import java.io.File;

public class GamesMigrationTask extends AsyncTask<Void,Void,Boolean> {
    private App app;
    private GameDataMigrator migrator;

    public GamesMigrationTask(App app) {
        this.app = app;
        migrator = new GameDataMigrator(app.getContext(),new File(app.getPurchasedGamesDir()),new File(app.getGameDataDir()));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            return migrator.migrate();
        } catch (Exception ex) {
            return null;
        }
    }

    private void broadcastGamesMigrated()
    {
        Intent intent = new Intent("com.telmero.telmero.GAMES_MIGRATED");
        // Setting the package restricts delivery of the intent to this app.
        intent.setPackage(app.getContext().getPackageName());
        app.getContext().sendBroadcast(intent);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result means the migration failed with an exception
        if (result != null && result)
        {
            SettingsStore settings = SettingsStore.getInstance(app.getContext());
            settings.setMigratedPurchasedGames(true);
            settings.commit();
        }
        
        broadcastGamesMigrated();
    }

    @Override
    protected void onCancelled()
    {
        broadcastGamesMigrated();
    }
}
