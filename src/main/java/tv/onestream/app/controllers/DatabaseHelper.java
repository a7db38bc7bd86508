/*
 * Keeps the app's local SQLite database through OrmLite, with one table for each model class in
 * TABLES. onCreate builds every table, and any version change drops them all and builds them again
 * empty, so stored rows do not survive an upgrade. Callers reach a table through its typed DAO
 * getter. Every table is keyed by UUID except the download table, which is keyed by Long.
 */
package tv.onestream.app.controllers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.UUID;

import tv.onestream.app.models.client;
import tv.onestream.app.models.event;
import tv.onestream.app.models.media;
import tv.onestream.app.models.mediaDownload;
import tv.onestream.app.models.production;

/**
 * The local database: one table per model, reached through its DAO.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "onestream.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, and that discards every stored
     * row.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Tables are created and dropped in this order. A new model gets a table only if it is added
     * here.
     */
    private static final Class<?>[] TABLES = {client.class, event.class, production.class, media.class, mediaDownload.class};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // The first table that fails stops creation, and any tables after it in TABLES are not
            // built.
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            Log.e("DatabaseHelper", "Can't create the tables", e);
            // onCreate cannot throw the checked SQLException, so it is wrapped. Opening the
            // database then fails rather than running with tables missing.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true argument tells OrmLite to ignore errors, so a table that does not exist
                // yet does not stop the drop loop.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            Log.e("DatabaseHelper", "Can't drop the tables", e);
            throw new RuntimeException(e);
        }
        // The tables are rebuilt from the current classes and no old data is carried over.
        onCreate(database, connectionSource);
    }

    public Dao<client, UUID> getClientDao() throws SQLException {
        return getDao(client.class);
    }

    public Dao<event, UUID> getEventDao() throws SQLException {
        return getDao(event.class);
    }

    public Dao<production, UUID> getProductionDao() throws SQLException {
        return getDao(production.class);
    }

    public Dao<media, UUID> getMediaDao() throws SQLException {
        return getDao(media.class);
    }

    /**
     * This is the only table keyed by a Long rather than a UUID.
     */
    public Dao<mediaDownload, Long> getMediaDownloadDao() throws SQLException {
        return getDao(mediaDownload.class);
    }
}
