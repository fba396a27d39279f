/*
 * Makes sure a set of database tables exist, using boolean flags stored through SPHelperTemp so
 * that a table once confirmed is not checked again. Every ensure method follows the same steps. It
 * reads its flag, and if the flag is unset it asks DBAdapter whether the table exists. It sets the
 * flag when the table exists and creates the table through its DAO or DBAdapter when it does not.
 * resetCreatedFlags clears some of the flags so that those tables are checked again.
 */
package com.torbedor.iReader.DB;

import com.torbedor.iReader.core.download.logic.DownloadTaskDao;
import app.channel.db.ChannelDao;
import app.idea.ParagraphIdeaDao;
import app.idea.PercentIdeaDao;
import app.relation.RelationDao;
import emoticon.EmoticonDao;
import emoticon.EmoticonPackDao;

public class TableInitializer {

    public static final String signCreatedKey = "is_create_sign";
    public static final String ideaCreatedKey = "is_create_idea";
    public static final String serverIdeaCreatedKey = "is_create_serverIdea";
    public static final String serverIdeaNumCreatedKey = "is_create_serverIdeaNum";
    public static final String percentIdeaCreatedKey = "is_create_percentIdea";
    public static final String ideaSwitchCreatedKey = "is_create_IdeaSwitch";
    public static final String relationCreatedKey = "is_create_relation";
    public static final String channelCreatedKey = "is_create_channel";
    public static final String batchDownloadCreatedKey = "is_create_batch_download";
    public static final String editorPackCreatedKey = "is_create_editor_pack";
    public static final String editorEmotCreatedKey = "is_create_editor_emot";

    /**
     * The flag is set only when the table is found, never right after creating it. On a first run
     * the table is created with the flag still false, and the next call finds the table and sets
     * the flag. If creation failed, the next call just tries again.
     */
    public static void ensureSignTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(signCreatedKey, false);
        if (isCreated == false) {
            // The sign table is looked up by a literal name, so that name must match the table
            // DBAdapter's create SQL builds, or the flag is never set.
            if (DBAdapter.getInstance().isTBExist("sign")) {
                SPHelperTemp.getInstance().setBoolean(signCreatedKey, true);
            } else {
                DBAdapter.getInstance().createTB(DBAdapter.getSQLCreateSign());
            }
        }
    }

    public static void ensureIdeaTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(ideaCreatedKey, false);
        if (isCreated == false) {
            // Also looked up by a literal name rather than one from ParagraphIdeaDao, so the two
            // must agree for the flag to be set.
            if (DBAdapter.getInstance().isTBExist("paragrahIdea")) {
                SPHelperTemp.getInstance().setBoolean(ideaCreatedKey, true);
            } else {
                ParagraphIdeaDao.getInstance().createTable();
            }
        }
    }

    public static void ensurePercentIdeaTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(percentIdeaCreatedKey, false);
        if (isCreated == false) {
            if (DBAdapter.getInstance().isTBExist(PercentIdeaDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(percentIdeaCreatedKey, true);
            } else {
                PercentIdeaDao.getInstance().createTable();
            }
        }
    }

    public static void ensureRelationTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(relationCreatedKey, false);
        if (isCreated == false) {
            if (DBAdapter.getInstance().isTBExist(RelationDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(relationCreatedKey, true);
            } else {
                RelationDao.getInstance().createTable();
            }
        }
    }

    public static void ensureChannelTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(channelCreatedKey, false);
        if (isCreated == false) {
            if (DBAdapter.getInstance().isTBExist(ChannelDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(channelCreatedKey, true);
            } else {
                ChannelDao.getInstance().createTable();
            }
        }
    }

    public static void ensureBatchDownloadTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(batchDownloadCreatedKey, false);
        if (isCreated == false) {
            if (DBAdapter.getInstance().isTBExist(DownloadTaskDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(batchDownloadCreatedKey, true);
            } else {
                DownloadTaskDao.getInstance().createTable();
            }
        }
    }

    public static void ensureEditorPackTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(editorPackCreatedKey, false);
        if (isCreated == false) {
            if (DBAdapter.getInstance().isTBExist(EmoticonPackDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(editorPackCreatedKey, true);
            } else {
                EmoticonPackDao.getInstance().createTable();
            }
        }
    }

    public static void ensureEditorEmotTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(editorEmotCreatedKey, false);
        if (isCreated == false) {
            if (DBAdapter.getInstance().isTBExist(EmoticonDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(editorEmotCreatedKey, true);
            } else {
                EmoticonDao.getInstance().createTable();
            }
        }
    }

    /**
     * Clears only the sign, percent idea, idea, editor pack and editor emoticon flags, so those
     * tables are checked again on the next ensure call; the relation, channel and batch download
     * flags stay as they are.
     */
    public static void resetCreatedFlags() {
        SPHelperTemp.getInstance().setBoolean(signCreatedKey, false);
        SPHelperTemp.getInstance().setBoolean(percentIdeaCreatedKey, false);
        SPHelperTemp.getInstance().setBoolean(ideaCreatedKey, false);
        SPHelperTemp.getInstance().setBoolean(editorPackCreatedKey, false);
        SPHelperTemp.getInstance().setBoolean(editorEmotCreatedKey, false);
    }
}
