/*
 * Wraps the greenDAO FoldersDao in a lazily created shared helper for mail folder rows. Inserts,
 * whole-table reads, deleting all rows, and lookups from a folder's name to its id and back go to
 * the DAO, while the other interface methods return fixed values without touching the database.
 * The insert methods build MailFolderCreateEvent objects and pass them to notifyEventBus, whose
 * body here is empty.
 */
package com.evrerel.ercs.app.db.daohelper;

import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Folders;
import com.evrerel.ercs.app.db.dao.FoldersDao;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.mail.MailFolderCreateEvent;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

public class FoldersDaoHelper implements IDaoHelper
{
    private final static String LOG_TAG = "FolderDaoHelper";

    private static FoldersDaoHelper instance;

    /**
     * Stays null if the constructor's DAO lookup throws; the methods that read it then return
     * false, null or 0.
     */
    private FoldersDao folderDao;


    public FoldersDao getFolderDao() {
        return folderDao;
    }

    /**
     * Lets callers replace the DAO the helper uses, including after a failed lookup in the
     * constructor.
     */
    public void setFolderDao(FoldersDao folderDao) {
        this.folderDao = folderDao;
    }

    private FoldersDaoHelper()
    {
        // Any exception from DbManager is printed and swallowed, so creating the helper does not
        // fail but may leave it without a DAO.
        try {
            folderDao = DbManager.getInstance().getDaoSession().getFoldersDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static FoldersDaoHelper getInstance()
    {
        // The constructor is private, so this lazily built object is the only instance until
        // release clears it.
        if(instance == null)
        {
            instance = new FoldersDaoHelper();
        }
        return instance;
    }

    @Override
    public <T> boolean addData(T t)
    {
        // Inserts or overwrites one Folders row; a non-Folders argument raises a
        // ClassCastException, which is caught and gives false.
        try {
            if(folderDao != null && t != null)
            {
                folderDao.insertOrReplace((Folders) t);
                notifyEventBus(new MailFolderCreateEvent());

                return true;
            }
        } catch (ClassCastException ex) {

        }

        return false;
    }

    @Override
    public <T> boolean addList(Iterable<T> t)
    {
        // Any exception in the batch insert, a bad cast included, is caught and turned into a
        // FOLDER_CREATE_FAILED event and a false result.
        try {
            if (folderDao != null && t != null) {
                folderDao.insertOrReplaceInTx((List<Folders>) t);
                notifyEventBus(new MailFolderCreateEvent());
                return true;
            }
        } catch (Exception ex) {
            notifyEventBus(new MailFolderCreateEvent(MailFolderCreateEvent.FOLDER_CREATE_FAILED));
        }
        return false;
    }

    @Override
    public <T> boolean updateData(T t)
    {
        return true;
    }

    @Override
    public boolean deleteData(String id)
    {
        return true;
    }

    @Override
    public <T> boolean deleteList(Iterable<T> t)
    {
        return true;
    }

    @Override
    public <T> T getDataById(String id)
    {
        return null;
    }

    @Override
    public List getAllData()
    {
        List<Folders> folderList = null;
        
        if(folderDao != null)
        {
            QueryBuilder<Folders> qb = folderDao.queryBuilder();
            folderList = qb.list();
        }
        return folderList;
    }

    /**
     * 获取可以移动到邮件的邮箱
     */
    public List getMoveableFolder(){
        List<Folders> folderList = null;

        if(folderDao != null)
        {
            QueryBuilder<Folders> qb = folderDao.queryBuilder();
            folderList = qb.list();
        }
        return folderList;
    }

    @Override
    public boolean hasKey(String key)
    {
        return false;
    }

    @Override
    public long getTotalCount()
    {

        return 0;
    }

    @Override
    public boolean deleteAll()
    {
        boolean isSuccess = false;

        if(folderDao != null)
        {
            folderDao.deleteAll();
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * The body is empty, so the events built by addData and addList are not posted anywhere from
     * this class.
     */
    @Override
    public void notifyEventBus(IEventType event)
    {
    }
    
    /**
     * Returns the id of the first folder with exactly this name, or 0 when none matches or the DAO
     * is missing.
     */
    public int getFolderId(String folderName)
    {
        int folderId = 0;
        
        if(folderDao != null)
        {
            QueryBuilder<Folders> qb = folderDao.queryBuilder();
            qb.where(FoldersDao.Properties.Name.eq(folderName));
            if(qb.list().size() > 0)
            {
                folderId = qb.list().get(0).getId();
            }
        }
        
        return folderId;
    }

    /**
     * Returns the name of the folder with this id, or null when there is none or the DAO is
     * missing.
     */
    public String getFolderNameById(long folderId)
    {
        if(folderDao != null)
        {
            QueryBuilder<Folders> qb = folderDao.queryBuilder();
            qb.where(FoldersDao.Properties.Id.eq(folderId));
            if(qb.list().size() > 0)
            {
                return qb.list().get(0).getName();
            }
        }

        return null;
    }

    public void release()
    {
        // The next getInstance call creates a new helper, which fetches the DAO again.
        instance = null;
    }
}
