/*
 * Provides the app's single Room database, built lazily with main-thread queries allowed,
 * destructive fallback and the listed migrations. Each call also checks a stored flag, and while
 * that flag is false it empties every table.
 */
package cz.dalretra.pubtran.db;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import cz.dalretra.pubtran.App;

import app.util.AppSettings;

import app.data.DatabaseMigrations;
import app.data.FavouriteDao;
import app.data.HistoryDao;
import app.data.PinnedJourneyDao;
import app.data.ResultCacheDao;
import app.data.SearchOptionsDao;
import app.data.SearchHistoryDao;

public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract HistoryDao historyDao();

    public abstract ResultCacheDao resultCacheDao();

    public abstract FavouriteDao favouriteDao();

    public abstract SearchOptionsDao searchOptionsDao();

    public abstract PinnedJourneyDao pinnedDao();

    public abstract SearchHistoryDao searchDao();

    /**
     * Synchronized, so concurrent first calls build one instance and cannot both run the clear
     * below.
     */
    public static synchronized AppDatabase getInstance() {
        if (instance == null) {
            RoomDatabase.Builder builder = Room.databaseBuilder(App.getInstance(), AppDatabase.class, "pubtran");
                    builder.allowMainThreadQueries();
                    builder.fallbackToDestructiveMigration();
                    builder.addMigrations(DatabaseMigrations.migrations);
            instance = (AppDatabase) builder.build();
        }

        // the tables are cleared once; the setting remembers that it was done
        AppSettings.BooleanSetting deletedDbOnAndroid13 = AppSettings.deletedDbOnAndroid13;
        if (!deletedDbOnAndroid13.getValue()) { // let's do it only once
            // The flag is set only after clearAllTables returns, so if clearing throws, the next
            // call tries again.
            instance.clearAllTables();
            deletedDbOnAndroid13.setValue(true);
        }

        return instance;
    }
}
