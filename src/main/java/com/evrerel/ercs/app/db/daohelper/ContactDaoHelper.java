/*
 * Wraps the greenDAO Contact table behind a lazily created singleton, and also reads contacts from
 * the device's contacts provider and SIM card. All database work goes through the contactDao
 * field, which the constructor fetches from DbManager. If that lookup fails, the field stays null
 * and most methods return false, null or 0, while addData and addList retry the lookup. Successful
 * adds, updates and deletes post a new ContactDaoEvent on the default EventBus so listeners can
 * refresh; delete(Contact) and deleteAll do not. Read queries share a User_state filter that keeps
 * null states and drops specific codes. Device-contact readers normalise numbers with
 * formatPhonenum and deduplicate by phone or tele.
 */
package com.evrerel.ercs.app.db.daohelper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.dao.ContactDao;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.contact.ContactDaoEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.StringUtils;
import com.evrerel.ercs.contact.ContactMgr;

import org.greenrobot.greendao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the generic IDaoHelper operations for Contact. Casts to Contact or List<Contact> are
 * checked at runtime, and most methods turn a ClassCastException into a false or null result.
 */
public class ContactDaoHelper implements IDaoHelper {
    private static final String LOG_TAG = "ContactDaoHelper";
    /**
     * Null until DbManager supplies a session. Every DAO method checks or uses it, and addData and
     * addList reassign it on demand.
     */
    private ContactDao contactDao = null;
    /**
     * Shared instance. release clears it, so the next getInstance builds a new helper with a fresh
     * DAO lookup.
     */
    private static ContactDaoHelper instance;
    public static final int REQ_FROM_REGISTER_ENTERPRISE = 100;
    public static final int REQ_FROM_INVITE_FRIENDS = 111;
    public static final int RESULT_CODE_TO_REGISTER = 110;
    /**
     * Columns read from the phone data table. The INDEX constants below must follow this order.
     */
    private static final String[] PHONES_PROJECTION = new String[] {
            Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID };

    /**
     * Position of DISPLAY_NAME in PHONES_PROJECTION. Reordering the array means updating these
     * four constants.
     */
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;
    private static final int PHONES_NUMBER_INDEX = 1;
    private static final int PHONES_PHOTO_ID_INDEX = 2;
    private static final int PHONES_CONTACT_ID_INDEX = 3;

    /**
     * Creates the helper on first call and hands back the same object until release() clears it.
     */
    public static ContactDaoHelper getInstance() {
        if (null == instance) {
            instance = new ContactDaoHelper();
        }
        return instance;
    }

    /**
     * A failure to reach the DAO session is logged and leaves contactDao null instead of throwing,
     * so getInstance still returns an object.
     */
    public ContactDaoHelper() {
        try {
            contactDao = DbManager.getInstance().getDaoSession().getContactDao();
        } catch (Exception e) {
            MyLogger.getLogger().e("ContactDaoHelper create Exception:"+e.toString(),e);
        }
    }
    /**
     * Retries the DAO lookup when the constructor failed, then upserts the contact by its key via
     * insertOrReplace. Returns false when t is null, when the DAO is still missing, or when t is
     * not a Contact (the ClassCastException is caught). Database exceptions are not caught here.
     */
    @Override
    public <T> boolean addData(T t) {
        boolean result = false;
        try {
            MyLogger.getLogger(LOG_TAG).d("ContactDaoHelper addData:contactDao is null ? "+
                    (contactDao==null)+",t is null ?"+
                    (t==null));
            if (contactDao == null) {
                try {
                    contactDao = DbManager.getInstance().getDaoSession().getContactDao();
                } catch (Exception e) {
                    MyLogger.getLogger().e("ContactDaoHelper create Exception:"+e.toString(),e);
                }
            }
            if (contactDao != null && t != null) {
                Contact contact = (Contact) t;
                contactDao.insertOrReplace(contact);
                result = true;
                notifyEventBus(new ContactDaoEvent());

            }
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).e("ContactDaoHelper addData Exception:"+e.toString());
        }
        return result;
    }
    /**
     * Does the same retry as addData, then upserts all items in one transaction and posts one
     * event for the whole batch. Only the List part of the cast is checked at runtime, so a
     * non-List Iterable yields false. An empty list still counts as success and still posts an
     * event.
     */
    @Override
    public <T> boolean addList(Iterable<T> t) {
        boolean result = false;
        try {
            MyLogger.getLogger(LOG_TAG).d("ContactDaoHelper addList:contactDao is null ? "+
                    (contactDao==null)+",t is null ?"+
                    (t==null));
            if (contactDao == null) {
                try {
                    contactDao = DbManager.getInstance().getDaoSession().getContactDao();
                } catch (Exception e) {
                    MyLogger.getLogger().e("ContactDaoHelper create Exception:"+e.toString(),e);
                }
            }
            if (contactDao != null && t != null) {
                contactDao.insertOrReplaceInTx((List<Contact>) t);
                result = true;
                notifyEventBus(new ContactDaoEvent());
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).e("ContactDaoHelper addList Exception:"+e.toString(),e);
        }
        return result;
    }

    /**
     * Unlike the add methods, this does not retry the DAO lookup, so it returns false while
     * contactDao is null. update writes the row matching the contact's key.
     */
    @Override
    public <T> boolean updateData(T t) {
        boolean result = false;
        try {
            MyLogger.getLogger(LOG_TAG).d("ContactDaoHelper updateData:contactDao is null ? "+
                    (contactDao==null)+",t is null ?"+
                    (t==null));
            if (contactDao != null && t != null) {
                Contact contact = (Contact) t;
                contactDao.update(contact);
                result = true;
                notifyEventBus(new ContactDaoEvent());
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).e("ContactDaoHelper updateData Exception:"+e.toString());
        }
        return result;
    }

    /**
     * Deletes by primary key. A null or empty id returns false without touching the database. A
     * true result means the delete was issued, not that a row existed.
     */
    @Override
    public boolean deleteData(String id) {
        boolean result = false;
        if (contactDao != null && !TextUtils.isEmpty(id)) {
            contactDao.deleteByKey(id);
            result = true;
            notifyEventBus(new ContactDaoEvent());
        }
        return result;
    }

    /**
     * Deletes the given entities in one transaction and posts one event. A non-List Iterable fails
     * the cast and returns false.
     */
    @Override
    public <T> boolean deleteList(Iterable<T> t) {
        try {
            if (contactDao != null && t != null) {
                contactDao.deleteInTx((List<Contact>) t);
                notifyEventBus(new ContactDaoEvent());
                return true;
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger().e("ContactDaoHelper deleteList Exception:"+e.toString());
        }
        return false;
    }

    /**
     * Removes one entity without posting a ContactDaoEvent, so subscribers are not told about this
     * removal.
     */
    public <T> void delete(Contact t) {
        try {
            if (contactDao != null && t != null) {
                contactDao.delete(t);
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger().e("ContactDaoHelper delete Exception:"+e.toString());
        }
    }
    /**
     * Requires a non-empty id list; null or empty input is logged and returns false. All keys are
     * deleted in one transaction, followed by a single event.
     */
    public boolean deleteListByIds(List<String> ids) {
        boolean result = false;
        try {
            MyLogger.getLogger().e("ContactDaoHelper deleteListByIds ,contactDao != null" + (contactDao != null) + ",ids != null");
            if (contactDao != null && ids != null && ids.size() > 0) {
                contactDao.deleteByKeyInTx(ids);
                MyLogger.getLogger().e("ContactDaoHelper deleteByKeyInTx(ids) success,ids size:"+ids.size());
                result = true;
                notifyEventBus(new ContactDaoEvent());
            } else {
                MyLogger.getLogger().e("ContactDaoHelper deleteListByIds contactDao is null  or ids is null");
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger().e("ContactDaoHelper deleteListByIds Exception:" + e.toString(), e);
        }
        return result;
    }

    /**
     * Loads by key. On a miss it hands the id to ContactMgr.getDelUserInfo before returning null,
     * and getContactByUid goes through this same path.
     */
    @Override
    public Contact getDataById(String id) {
        try {
            if (contactDao != null && !TextUtils.isEmpty(id)) {
                Contact contact = contactDao.load(id);
                if(contact == null){
                    ContactMgr.getInstance().getDelUserInfo(id);
                }
                return contact;
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger().e("ContactDaoHelper getDataById Exception:"+e.toString());
        }
        return null;
    }
    /**
     * Does the same key lookup as getDataById, without the ContactMgr call on a miss.
     */
    public Contact getContactByKey(String uid) {
        try {
            if (contactDao != null && !TextUtils.isEmpty(uid)) {
                return contactDao.load(uid);
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger().e("ContactDaoHelper getContactByKey Exception:"+e.toString());
        }
        return null;
    }

    /**
     * Returns null when the DAO is missing. Otherwise returns all contacts whose User_state is
     * null or is neither 2 nor 256, sorted by Pinyin ascending.
     */
    @Override
    public List getAllData() {
        List list = null;
        if (contactDao != null) {
            QueryBuilder<Contact> qb = contactDao.queryBuilder();
            // In SQL, notEq on a NULL column yields NULL rather than true. The explicit isNull
            // branch is therefore what keeps contacts with no state; without it they would drop
            // out of the list.
            qb.whereOr( ContactDao.Properties.User_state.isNull(),
                    qb.and(ContactDao.Properties.User_state.notEq("2"),
                            ContactDao.Properties.User_state.notEq("256")));
            qb.orderAsc(ContactDao.Properties.Pinyin);

            list = qb.list();
        }
        return list;
    }
    /**
     * Backfills contacts whose name is null or empty by copying the phone into both name and
     * pinyin, so they display and sort by number. The rows are written back through addList in one
     * transaction, which also posts one event. Nothing is written when no row matches.
     */
    public void updateEmptyName(){
    	if (contactDao != null) {
    		QueryBuilder<Contact> qb = contactDao.queryBuilder();
    		qb.whereOr(
    				ContactDao.Properties.Name.isNull(), 
    				ContactDao.Properties.Name.eq("")
    				);
    		List<Contact> list = qb.list();
    		if (list != null && list.size() > 0) {
    			for (Contact contact : list) {
    				String phone = contact.getPhone();
    				contact.setName(phone);
    				contact.setPinyin(phone);
				}
    			addList(list);
    		}
		}
    }
    /**
     * Same as getAllData, but also drops User_state 128, the state that getGroupTeam looks up.
     */
    public List getDataWithOutTeam() {
        List list = null;
        if (contactDao != null) {
            QueryBuilder<Contact> qb = contactDao.queryBuilder();
            qb.whereOr(
            		ContactDao.Properties.User_state.isNull(),
            		qb.and(ContactDao.Properties.User_state.notEq("2"),ContactDao.Properties.User_state.notEq("128"), ContactDao.Properties.User_state.notEq("256"))
            		);
            qb.orderAsc(ContactDao.Properties.Pinyin);
            list = qb.list();
        }
        return list;
    }

    /**
     * Substring search on name, phone, pinyin and pinyin initials. greenDAO ANDs the two whereOr
     * groups, so a row must match the text and also pass the state filter excluding 2, 128 and
     * 256. There is no explicit sort, and a limit of 0 or less means no limit.
     */
    public List<Contact> queryContactForSearchWithOutTeam(String searchContent, int limit){
        QueryBuilder<Contact> queryBuilder = contactDao.queryBuilder();
        queryBuilder.whereOr(ContactDao.Properties.Name.like("%" + searchContent + "%"),
                ContactDao.Properties.Phone.like("%" + searchContent + "%"),
                ContactDao.Properties.Pinyin.like("%" + searchContent + "%"),
                ContactDao.Properties.Pinyin_head.like("%" + searchContent + "%"));

        queryBuilder.whereOr( ContactDao.Properties.User_state.isNull(),
                queryBuilder.and(ContactDao.Properties.User_state.notEq("2"),
                        ContactDao.Properties.User_state.notEq("128"),
                        ContactDao.Properties.User_state.notEq("256")));
        if(limit >0){
            queryBuilder.limit(limit);
        }
        return queryBuilder.list();
    }
    /**
     * Same as queryContactForSearchWithOutTeam, but matches mail instead of phone.
     */
    public List<Contact> queryMailContactForSearchWithOutTeam(String searchContent, int limit){
        QueryBuilder<Contact> queryBuilder = contactDao.queryBuilder();
        queryBuilder.whereOr(ContactDao.Properties.Name.like("%" + searchContent + "%"),
        		ContactDao.Properties.Mail.like("%" + searchContent + "%"),
                ContactDao.Properties.Pinyin.like("%" + searchContent + "%"),
                ContactDao.Properties.Pinyin_head.like("%" + searchContent + "%"));
        
        queryBuilder.whereOr( ContactDao.Properties.User_state.isNull(),
        		queryBuilder.and(
        				ContactDao.Properties.User_state.notEq("2"),
        				ContactDao.Properties.User_state.notEq("128"),
        				ContactDao.Properties.User_state.notEq("256")));
        if(limit >0){
            queryBuilder.limit(limit);
        }
        return queryBuilder.list();
    }
    /**
     * Like the WithOutTeam search, but keeps state 128 and sorts by Pinyin before the limit is
     * applied.
     */
    public List<Contact> queryContactForSearch(String searchContent, int limit){
        QueryBuilder<Contact> queryBuilder = contactDao.queryBuilder();
        queryBuilder.whereOr(ContactDao.Properties.Name.like("%" + searchContent + "%"),
                ContactDao.Properties.Phone.like("%" + searchContent + "%"),
                ContactDao.Properties.Pinyin.like("%" + searchContent + "%"),
                ContactDao.Properties.Pinyin_head.like("%" + searchContent + "%"));
        queryBuilder.whereOr( ContactDao.Properties.User_state.isNull(),
                queryBuilder.and(ContactDao.Properties.User_state.notEq("2"),
                        ContactDao.Properties.User_state.notEq("256")));
        queryBuilder.orderAsc(ContactDao.Properties.Pinyin);
        if(limit >0){
            queryBuilder.limit(limit);
        }
        return queryBuilder.list();
    }
    /**
     * Matches name, pinyin or mail, keeps only contacts with a non-null, non-empty mail, and
     * applies no User_state filter.
     */
    public List<Contact> queryContactForSearchMail(String searchContent, int limit){
        QueryBuilder<Contact> queryBuilder = contactDao.queryBuilder();
        queryBuilder.whereOr(ContactDao.Properties.Name.like("%" + searchContent + "%"),
                ContactDao.Properties.Pinyin.like("%" + searchContent + "%"),
                ContactDao.Properties.Mail.like("%" + searchContent + "%")
                );
        queryBuilder.where(queryBuilder.and(ContactDao.Properties.Mail.isNotNull(),ContactDao.Properties.Mail.notEq("")));
        // escape quotes since the text goes into raw SQL
        String escaped = searchContent == null ? null : searchContent.replace("'", "''");
        // Ranks rows by how the name matches. A prefix match scores 3 plus 1 for containing the
        // term, giving 4; a match elsewhere in the name scores 1; rows matched only by pinyin or
        // mail score 0. For the term "li", "lin" scores 4, "ali" scores 1 and "bob" scores 0, with
        // higher scores listed first.
        queryBuilder.orderRaw("((CASE WHEN t.name LIKE '"+escaped+"%' THEN 3 ELSE 0 END) +" +
                "(CASE WHEN t.name LIKE '%" +escaped+"%' THEN 1 ELSE 0 END)) DESC");
        if(limit >0){
            queryBuilder.limit(limit);
        }
        return queryBuilder.list();
    }
    /**
     * Substring search on phone only, with no state filter, ordered by Uid.
     */
    public List<Contact> tempQueryContact(String searchContent, int limit){
        QueryBuilder<Contact> queryBuilder = contactDao.queryBuilder();
        queryBuilder.where(ContactDao.Properties.Phone.like("%" + searchContent + "%"));
        queryBuilder.orderAsc(ContactDao.Properties.Uid);
        if(limit >0){
            queryBuilder.limit(limit);
        }
        return queryBuilder.list();
    }
    /**
     * Inherits getAllData's state filter and pinyin order. A missing DAO gives an empty list
     * rather than null. Entries are whatever getPhone returns, including null.
     */
    public ArrayList<String> getAllPhone(){
        List<Contact> data = getAllData();
        ArrayList<String> phoneList = new ArrayList<String>();
        if(data != null){
            for(Contact c:data){
                phoneList.add(c.getPhone());
            }
        }
        return phoneList;
    }
    /**
     * Counts rows whose Uid equals id instead of loading the entity. An empty id gives false.
     */
    @Override
    public boolean hasKey(String id) {
        boolean result = false;
        if (contactDao != null && !TextUtils.isEmpty(id)) {
            QueryBuilder<Contact> qb = contactDao.queryBuilder();
            qb.where(ContactDao.Properties.Uid.eq(id));
            if (qb.buildCount().count() > 0) {
                result = true;
            }
        }
        return result;
    }
    /**
     * Counts every row with no User_state filter, so the total can exceed the size of getAllData.
     */
    @Override
    public long getTotalCount() {
        if (contactDao == null) {
            return 0;
        } else {
            QueryBuilder<Contact> qb = contactDao.queryBuilder();
            return qb.buildCount().count();
        }
    }

    /**
     * Clears the table but, unlike the other bulk deletes, posts no ContactDaoEvent.
     */
    @Override
    public boolean deleteAll() {
        boolean result = false;
        if (contactDao != null) {
            contactDao.deleteAll();
            result = true;
        }
        return result;
    }

    /**
     * Returns the single contact with User_state 128, or null when none exists or the DAO is
     * missing. greenDAO's unique() expects at most one match.
     */
    public Contact getGroupTeam(){
        Contact contact = null;
        if (contactDao != null) {
            QueryBuilder<Contact> qb = contactDao.queryBuilder();
            qb.where(ContactDao.Properties.User_state.eq("128"));
            contact = qb.unique();
        }
        return contact;
    }
    
	/**
	 * Exact match on phone or short phone. With several matches, the first row in query order is
	 * returned. Any exception is swallowed and reported as null.
	 */
	public Contact getContactByNum(String phone) {
		try {
			if (contactDao != null) {
				QueryBuilder<Contact> qb = contactDao.queryBuilder();
				qb.whereOr(
						ContactDao.Properties.Phone.eq(phone), 
						ContactDao.Properties.Shortphone.eq(phone)
						);
				List<Contact> list = qb.list();
				if (list != null && ! list.isEmpty()) {
					return list.get(0);
				}
			}
		} catch (Exception e) {

		}
		return null;
	}

	public Contact getContactByUid(String uid) {
		return getDataById(uid);
	}
	/**
	 * mail must be non-null, because its length is logged before the try. Only User_state 2 is
	 * excluded. Results are ordered by phone descending, so the first result has the highest phone
	 * string; SQLite puts null phones last in this order.
	 */
	public Contact getLocalContactByMail(String mail){
		
		MyLogger.getLogger().d("ContactDaoHelper getLocalContactByMail,mail:"+mail+",mail.len"+mail.length());
		try {
			if (contactDao != null) {
				QueryBuilder<Contact> qb = contactDao.queryBuilder();
				qb.where(ContactDao.Properties.Mail.eq(mail));
				qb.where(ContactDao.Properties.User_state.notEq("2"));
				qb.orderDesc(ContactDao.Properties.Phone);
				List<Contact> list = qb.list();
				if (list != null && ! list.isEmpty()) {
					return list.get(0);
				}
			}
		} catch (Exception e) {
			
		}
		MyLogger.getLogger().d("ContactDaoHelper getLocalContactByMail"+", null");
		return null;
	}

    /**
     * Runs the same query as getLocalContactByMail and likewise returns only the first match.
     */
    public Contact getAllContactByMail(String mail){
        
        MyLogger.getLogger().d("ContactDaoHelper getAllContactByMail,mail:"+mail+",mail.len"+mail.length());
        try {
            if (contactDao != null) {
                QueryBuilder<Contact> qb = contactDao.queryBuilder();
                qb.where(ContactDao.Properties.Mail.eq(mail));
                qb.where(ContactDao.Properties.User_state.notEq("2"));
                qb.orderDesc(ContactDao.Properties.Phone);
                List<Contact> list = qb.list();
                if (list != null && ! list.isEmpty()) {
                    return list.get(0);
                }
            }
        } catch (Exception e) {

        }
        MyLogger.getLogger().d("ContactDaoHelper getLocalContactByMail"+", null");
        return null;
    }

    /**
     * Returns every match of that same query, possibly an empty list. It returns null only when
     * the DAO is missing or the query throws.
     */
    public List<Contact> getAllContactsByMail(String mail){

        MyLogger.getLogger().d("ContactDaoHelper getAllContactByMail,mail:"+mail+",mail.len"+mail.length());
        try {
            if (contactDao != null) {
                QueryBuilder<Contact> qb = contactDao.queryBuilder();
                qb.where(ContactDao.Properties.Mail.eq(mail));
                qb.where(ContactDao.Properties.User_state.notEq("2"));
                qb.orderDesc(ContactDao.Properties.Phone);
                return qb.list();
            }
        } catch (Exception e) {

        }
        MyLogger.getLogger().d("ContactDaoHelper getLocalContactByMail"+", null");
        return null;
    }
	@Override
	public void notifyEventBus(IEventType event) {
		MyLogger.getLogger().d("ContactDaoHelper notifyEventBus");
		// Posts synchronously on the shared default bus, so any subscriber set to the posting
		// thread runs inside the DAO call that triggered the event.
		EventBus.getDefault().post(event);
	}

	public void release() {
        // Only the static reference is dropped. Existing holders keep their instance and its DAO.
        setEmpty();
	}

	private static void setEmpty(){
		instance = null;
	}

	/**
	 * Returns provider contacts deduplicated by phone. Walking backwards keeps removal indices
	 * valid and keeps the last occurrence: for phones [A, B, A], i=2 adds A, i=1 adds B, and i=0
	 * rejects A and removes it, leaving [B, A]. A null from getPhoneContacts becomes an empty
	 * list. If getPhoneContacts throws anything other than NullPointerException, the catch returns
	 * null.
	 */
	public List<Contact> getAllPhoneContacts(Context context, boolean needTelNum){
		List<Contact> results = null;
		HashSet<String> nums = new HashSet<String>();
		try {
		    results = getPhoneContacts(context, needTelNum);
		    if (results == null) {
		    	results = new ArrayList<Contact>();
		    }
			//去重
			for (int i=results.size()-1; i>=0; i--){
				if (!nums.add(results.get(i).getPhone())){
					results.remove(i);
				}
			}
			//读取sim卡联系人号码,不加入结果
			List<Contact> sims = getSIMContacts(context, needTelNum);
			if (sims != null){
				for (Contact con : sims){
					if (nums.add(con.getPhone())){
                	}
				}
			}
			
		} catch (Exception e) {
			
		}
		return results;
	}

	/**
	 * Reads contacts from the phone's contacts provider
	 * @param context	
	 * @param needTelNum accept any normal number and fill tele, otherwise only China Mobile numbers
	 * @return contact list
	 */
	private List<Contact> getPhoneContacts(Context context, boolean needTelNum) {
		MyLogger.getLogger().d("SelectPhoneContactsActivity中调用getPhoneContacts");
		List<Contact> mContactList = null;
		Cursor phoneCursor = null;
		try {
			mContactList = new ArrayList<Contact>();
			ContentResolver resolver = context.getContentResolver();
			// Get the phoneNumber cursor
			phoneCursor = resolver.query(Phone.CONTENT_URI,
					PHONES_PROJECTION, null, null, null);

			if (phoneCursor != null) {
				while (phoneCursor.moveToNext()) {
					// phoneNumber
					String phoneNumber = phoneCursor
							.getString(PHONES_NUMBER_INDEX);
					// A null number makes formatPhonenum throw NullPointerException, which the
					// catch below turns into a null result for the whole read.
					phoneNumber = formatPhonenum(phoneNumber);
					// skip empty numbers and numbers that fail the format check
                    if ((TextUtils.isEmpty(phoneNumber) == false) &&
                    		(needTelNum ? StringUtils.isNormalPhoneNum(phoneNumber) :StringUtils.isChinaMobileNum(phoneNumber,true))) {
						// phone name
						String contactName = phoneCursor
								.getString(PHONES_DISPLAY_NAME_INDEX);
						// new contact info
						Contact mContactInfo = new Contact();
						// Falls back to the number as the name, so every result has a display
						// name.
						if (TextUtils.isEmpty(contactName)) {
							mContactInfo.setName(phoneNumber);
						} else {
							mContactInfo.setName(contactName);
						}
						mContactInfo.setPhone(phoneNumber);
						if (needTelNum) {
                        	// tele has the form number_name, e.g. "13800000000_Home";
                        	// queryNameByPhoneNum splits on the underscore to recover the number.
                        	mContactInfo.setTele(phoneNumber + "_" + mContactInfo.getName());
						}
						mContactList.add(mContactInfo);
					}
				}
				phoneCursor.close();
			}
		} catch (NullPointerException e1) {
			MyLogger.getLogger().e("",e1);
			if (phoneCursor != null) {
				phoneCursor.close();
			}
			// Partial results are discarded and the caller receives null.
			mContactList = null;
		}
		return mContactList;
	}

	/**
	 * Reads contacts from the SIM card
	 * @param context
	 * @param needTelNum accept any normal number and fill tele, otherwise only China Mobile numbers
	 * @return contact list, or null when the SIM is not ready
	 */
	private List<Contact> getSIMContacts(Context context, boolean needTelNum) {
		MyLogger.getLogger().d("SelectPhoneContactsActivity中调用getSIMContacts");
		List<Contact> mContactList = new ArrayList<Contact>();
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only a ready SIM is read. Any other state returns null without querying.
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			Uri uri = Uri.parse("content://icc/adn");
			Cursor phoneCursor = null;
			try {
				phoneCursor = context.getContentResolver().query(uri,
						null, null, null, null);
				if (phoneCursor != null) {
					while (phoneCursor.moveToNext()) {

						String phoneNumber = phoneCursor
								.getString(phoneCursor
										.getColumnIndex("number"));
						phoneNumber = formatPhonenum(phoneNumber);
						// skip empty numbers and numbers that fail the format check
                        if ((TextUtils.isEmpty(phoneNumber) == false) &&
                        		(needTelNum ? StringUtils.isNormalPhoneNum(phoneNumber) :
                        			StringUtils.isChinaMobileNum(phoneNumber,true))) {
							// get sim contact name
							String contactName = phoneCursor
									.getString(phoneCursor
											.getColumnIndex("name"));
							// set a contact
							
							Contact mContactInfo = new Contact();
							
							if (TextUtils.isEmpty(contactName)) {
								mContactInfo.setName(phoneNumber);
							} else {
								mContactInfo.setName(contactName);
							}
							mContactInfo.setPhone(phoneNumber);
							if (needTelNum) {
								mContactInfo.setTele(phoneNumber+ "_" + mContactInfo.getName());
							}
							// SIM entries are explicitly marked as having no Uid.
							mContactInfo.setUid(null);
							mContactList.add(mContactInfo);
						}
					}
					phoneCursor.close();
				}
			} catch (NullPointerException e1) {
				// Unlike getPhoneContacts, a NullPointerException here keeps the contacts read so
				// far instead of returning null.
				MyLogger.getLogger().e("",e1);
				if (phoneCursor != null) {
					phoneCursor.close();
				}
			}

		} else {
			mContactList = null;
		}
		return mContactList;
	}
	/** 
	* format phone number to general form 
	* @param phone 
	* @return the number without +86 prefix, dashes, brackets and whitespace
	*/  
	private String formatPhonenum (String phone){
		String tempPhone=null;
		// Only the literal +86 prefix is stripped; other country-code spellings stay in the
		// number. phone must be non-null.
		if(phone.startsWith("+86")){
			tempPhone=phone.substring(3);
		}else {
			tempPhone=phone;
		}
		// The \s* alternative can match an empty string, which replaceAll handles by advancing, so
		// whitespace runs are removed along with dashes, brackets and line breaks. For example,
		// "+86 138-0000 0000" becomes "13800000000".
		Pattern p = Pattern.compile("-|\\(|\\)|\\s*|\t|\r|\n");
		Matcher m = p.matcher(tempPhone);
		tempPhone = m.replaceAll("");
		return tempPhone;
	}
	/**
	 * 联系人列表,按tele去重
	 * @param context
	 * @param needTelNum
	 * @return
	 */
	public List<Contact> getVoipAllPhoneContacts(Context context,
			boolean needTelNum) {
		// Follows the same flow as getAllPhoneContacts, but the dedupe key is tele, which
		// getPhoneContacts fills only when needTelNum is true. The same number under two different
		// names survives as two entries.
		List<Contact> results = null;
		HashSet<String> nums = new HashSet<String>();
		try {
			results = getPhoneContacts(context, needTelNum);
			if (results == null) {
				results = new ArrayList<Contact>();
			}
			// 去重
			for (int i = results.size() - 1; i >= 0; i--) {
				if (!nums.add(results.get(i).getTele())) {
					results.remove(i);
				}
			}
			// 读取sim卡联系人,不加入结果
			List<Contact> sims = getSIMContacts(context, needTelNum);
			if (sims != null) {
				for (Contact con : sims) {
					if (nums.add(con.getTele())) {
					}
				}
			}
			
		} catch (Exception e) {
			
		}
		return results;
	}
	/**
	 * Accepts a bare number or a tele string; "13800000000_Home" is cut to "13800000000" before
	 * the lookup. phoneNum must be non-null.
	 */
	public String queryNameByPhoneNum(Context context, String phoneNum) {
		String num[] = phoneNum.split("_");
		phoneNum = num[0];
		Uri uri = Uri.parse(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI + "/" + phoneNum);
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri, new String[]{android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
		if(cursor!=null){
			// With several matching rows, the loop keeps the last row's display name. When nothing
			// matches or the cursor is null, the bare number is returned instead.
			while (cursor.moveToNext()) {
				phoneNum = cursor.getString(0);
			}
			cursor.close();
		}
		return phoneNum;
	}

}
