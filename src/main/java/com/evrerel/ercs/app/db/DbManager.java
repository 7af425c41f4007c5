/*
 * Owns the single open connection to the current account's encrypted greenDAO database, whose file
 * name is DB_NAME and whose password is a fixed prefix plus the account's user id.
 * setDataBaseNameAndInit switches databases by releasing the current instance and opening one for
 * the new name. getInstance creates the instance lazily, but only once an account exists and
 * DB_NAME is non-empty, so callers get null before login. release closes the helper, clears the
 * session and releases every DAO helper singleton, then resets DB_NAME and instance so that a
 * later name opens afresh.
 */
package com.evrerel.ercs.app.db;

import android.text.TextUtils;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.dao.DaoMaster;
import com.evrerel.ercs.app.db.dao.DaoSession;
import com.evrerel.ercs.app.db.daohelper.CommentDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ContactOrgDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.FoldersDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MailMessageDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessagePartsDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MomentDaoHelper;
import com.evrerel.ercs.app.db.daohelper.NotificationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.OrgDaoHelper;
import com.evrerel.ercs.app.db.daohelper.TaskDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ThreadsDaoHelper;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.task.manager.TaskMgr;

import org.greenrobot.greendao.database.Database;

public class DbManager {
    public static String DB_NAME = "";
    private static final String LOG_TAG = "DbManager";
    /**
     * volatile lets the unlocked null check in getInstance see a fully built object that another
     * thread published.
     */
    private static volatile DbManager instance;
    private String db_passowrd = "";
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private RcsOpenHelper openHelper;
    private Database db;

    public DbManager() {
        MyLogger.getLogger().d("DbManager:Current DataBase name is " + DB_NAME);
        openHelper = new RcsOpenHelper(RCSApp.getInstance(), DB_NAME);
        // Requires a current account, because the password is built from its user id, so each
        // user's database opens with its own password.
        db_passowrd = "<DB_PASSWORD_PREFIX>" + AccountManager.getInstance().getAccount().getUserId();
        db = openHelper.getWritableDatabase(db_passowrd);
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public static void setDataBaseNameAndInit(String name) {
        MyLogger.getLogger().d("LoginManager:initDatabase::name=" + name);
        // Calling with the current name does nothing. Otherwise, for example when switching from
        // "a" to "b", the old instance is released, which resets DB_NAME to "", then DB_NAME
        // becomes "b" and getInstance opens it; passing "" leaves no instance.
        if(!DB_NAME.equals(name)){
            if(instance != null){
                instance.release();
            }
            DB_NAME = name;
            getInstance();
        }
    }

    public static DbManager getInstance() {
        MyLogger.getLogger()
            .d("DbManager getInstance and instance is " + (instance == null ? "null " : " notnull") + " and Account " + (
                AccountManager.getInstance().getAccount() == null ? "null " : " notnull"));
        // The null check sits outside the lock and is repeated inside it. The result is null when there is no account or no
        // name.
        if (instance == null) {
            if (AccountManager.getInstance().getAccount() != null && !TextUtils.isEmpty(DB_NAME)) {
                synchronized (DbManager.class) {
                    if (instance == null) {
                        instance = new DbManager();
                    }
                }
            }
        }
        return instance;
    }

    public static boolean isDbExist() {
        // Only reports whether an instance exists; unlike getInstance, it never creates one.
        MyLogger.getLogger().e("check db is null?");
        return instance != null;
    }

    public void release() {
        // The helper is closed before the session cache is cleared. After this the object must not
        // be used, and getInstance builds a new one once a name is set again.
        openHelper.close();
        daoSession.clear();
        ContactDaoHelper.getInstance().release();
        ConversationDaoHelper.getInstance().release();
        FoldersDaoHelper.getInstance().release();
        GroupDaoHelper.getInstance().release();
        MailMessageDaoHelper.getInstance().release();
        MessageDaoHelper.getInstance().release();
        NotificationDaoHelper.getInstance().release();
        OrgDaoHelper.getInstance().release();
        TaskDaoHelper.getInstance().release();
        ThreadsDaoHelper.getInstance().release();
        MessagePartsDaoHelper.getInstance().release();
        ContactOrgDaoHelper.getInstance().release();
        MomentDaoHelper.getInstance().release();
        CommentDaoHelper.getInstance().release();
        DB_NAME = "";
        instance = null;
    }

    /**
     * @Description 清空所有本地数据库
     */
    public void clearAllData() {
        // Requires a logged-in account. It deletes rows through every DAO helper after clearing
        // TaskMgr, but unlike release it leaves the database open.
        AccountManager.getInstance().getAccount().changeSavePhone();
        AccountManager.getInstance().getAccount().deleteCorpContactUpdateTimeSp();
        TaskMgr.getInstance().clear();
        ContactDaoHelper.getInstance().deleteAll();
        ConversationDaoHelper.getInstance().deleteAll();
        FoldersDaoHelper.getInstance().deleteAll();
        GroupDaoHelper.getInstance().deleteAll();
        MailMessageDaoHelper.getInstance().deleteAll();
        MessageDaoHelper.getInstance().deleteAll();
        NotificationDaoHelper.getInstance().deleteAll();
        OrgDaoHelper.getInstance().deleteAll();
        TaskDaoHelper.getInstance().deleteAll();
        ThreadsDaoHelper.getInstance().deleteAll();
        MessagePartsDaoHelper.getInstance().deleteAll();
        ContactOrgDaoHelper.getInstance().deleteAll();
        MomentDaoHelper.getInstance().deleteAll();
        CommentDaoHelper.getInstance().deleteAll();
    }

    public DaoMaster getDaoMaster() {
        return daoMaster;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public String getDb_passowrd() {
        MyLogger.getLogger().i("db password requested");
        // If empty, it is rebuilt from the same prefix and user id as in the constructor, so in
        // that case a current account is required.
        if (TextUtils.isEmpty(db_passowrd)) {
            db_passowrd = "<DB_PASSWORD_PREFIX>" + AccountManager.getInstance().getAccount().getUserId();
        }
        MyLogger.getLogger().i("edit db password done");
        return db_passowrd;
    }
}
