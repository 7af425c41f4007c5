/*
 * Runs in-app searches over contacts, groups, tasks, task dynamics, chat messages and mail, and
 * delivers the results asynchronously as EventBus events instead of return values. Each public
 * entry point logs the request and submits a job to a single-threaded executor, and that job posts
 * a SearchMainEvent, SearchTypeEvent or SearchMailEvent once the DAO queries finish, so callers
 * must subscribe to those events. Per-category helpers come in pairs: an All variant maps every
 * match into a list of SearchChildInfo rows, and a Limit variant fills at most three preview slots
 * of one SearchInfo and sets hasMore. Both variants trim matched text through
 * interceptSearchContent and fill resultHeadInfo as a three-string array of id, avatar time and
 * display name.
 */
package com.evrerel.ercs.search.manager;

import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.Dynamic;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MailMessageDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.db.daohelper.TaskDaoHelper;
import com.evrerel.ercs.app.event.search.SearchMailEvent;
import com.evrerel.ercs.app.event.search.SearchMainEvent;
import com.evrerel.ercs.app.event.search.SearchTypeEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.search.bean.SearchChildInfo;
import com.evrerel.ercs.search.bean.SearchInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton. Every search goes through the one static executor, so queries never
 * overlap and their events are posted in the order the searches were submitted.
 */
public class SearchMgr {

    /**
     * Category codes. The Limit helpers write them into SearchInfo.searchType so receivers can
     * tell sections apart, and searchByType compares its argument against them; no branch there
     * tests for SEARCH_ALL.
     */
    public static final int SEARCH_ALL = -1;
    public static final int SEARCH_CONTACT = 0;
    public static final int SEARCH_MESSAGE = 1;
    public static final int SEARCH_TASK = 2;
    public static final int SEARCH_DYNAMIC = 3;
    public static final int SEARCH_MAIL = 4;
    public static final int SEARCH_GROUP = 5;

    /**
     * A fixed pool of one thread: searches run strictly one after another, so a slow query delays
     * every search submitted after it.
     */
    private static final ExecutorService EXECUTOR_POOL = Executors.newFixedThreadPool(1);
    private static SearchMgr INSTANCE = null;

    /**
     * Lazily creates the shared instance on the first call; because the method is synchronized,
     * concurrent first calls cannot build two instances.
     */
    public synchronized static SearchMgr getInstance() {
        if (INSTANCE == null) {
            synchronized (SearchMgr.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SearchMgr();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Searches mail and posts the matched MailMessages entities themselves, not SearchChildInfo
     * rows, in a SearchMailEvent. The call returns at once; the query and the post happen on the
     * worker thread.
     */
    public void searchMail(final String searchContent, final int searchType) {
        MyLogger.getLogger().d("SearchMgr::searchByType, searchContent=" + searchContent + " || searchType=" + searchType);
        EXECUTOR_POOL.execute(new Runnable() {
            @Override
            public void run() {
                List<MailMessages> searchResult = new ArrayList<MailMessages>();
                // getMailMessageAll returns an empty list when nothing matches, so the event
                // always carries a list, possibly empty.
                searchResult.addAll(getMailMessageAll(searchContent));
                EventBus.getDefault().post(new SearchMailEvent(searchResult,1));
            }
        });
    }

    /**
     * Posts every match for one category as SearchChildInfo rows in a SearchTypeEvent, as opposed
     * to the three-row previews that searchAll produces.
     */
    public void searchByType(final String searchContent, final int searchType) {
        MyLogger.getLogger().d("SearchMgr::searchByType, searchContent=" + searchContent + " || searchType=" + searchType);
        EXECUTOR_POOL.execute(new Runnable() {
            @Override
            public void run() {
                List<SearchChildInfo> searchResult = new ArrayList<SearchChildInfo>();
                // Chosen by an equality chain. Any value not listed here, including
                // SEARCH_CONTACT, SEARCH_ALL or an unknown code, falls through to the contact
                // search. Each helper returns a non-null list, so the posted list is empty rather
                // than null when nothing matches.
                if (searchType == SEARCH_MAIL)
                    searchResult.addAll(getMailAll(searchContent));
                else if (searchType == SEARCH_MESSAGE)
                    searchResult.addAll(getMessageAll(searchContent));
                else if (searchType == SEARCH_TASK)
                    searchResult.addAll(getTaskAll(searchContent));
                else if (searchType == SEARCH_DYNAMIC)
                    searchResult.addAll(getDynamicAll(searchContent));
                else if (searchType == SEARCH_GROUP)
                    searchResult.addAll(getGroupAll(searchContent));
                else
                    searchResult.addAll(getContactAll(searchContent));
                EventBus.getDefault().post(new SearchTypeEvent(searchResult, 1));
            }
        });
    }

    /**
     * Builds the combined overview: one SearchInfo per category that has at least one match, each
     * holding up to three preview rows.
     */
    public void searchAll(final String searchContent) {
        MyLogger.getLogger().d("SearchMgr::searchAll, searchContent=" + searchContent);
        EXECUTOR_POOL.execute(new Runnable() {
            @Override
            public void run() {
                List<SearchInfo> searchResult = new ArrayList<SearchInfo>();
                // Sections are appended in a fixed order: contacts, groups, tasks, dynamics,
                // messages. A Limit helper returns null when its category has no match, and that
                // section is skipped, so when nothing matches anywhere an empty list is posted.
                // Mail is not queried here.
                SearchInfo contactSearch = getContactLimit(searchContent);
                if (contactSearch != null) {
                    searchResult.add(contactSearch);
                }
                SearchInfo groupSearch = getGroupLimit(searchContent);
                if (groupSearch != null) {
                    searchResult.add(groupSearch);
                }
                SearchInfo taskSearch = getTaskLimit(searchContent);
                if (taskSearch != null) {
                    searchResult.add(taskSearch);
                }
                SearchInfo dynamicSearch = getDynamicLimit(searchContent);
                if (dynamicSearch != null) {
                    searchResult.add(dynamicSearch);
                }
                SearchInfo messageSearch = getMessageLimit(searchContent);
                if (messageSearch != null) {
                    searchResult.add(messageSearch);
                }
                EventBus.getDefault().post(new SearchMainEvent(searchResult,1));
            }
        });
    }
    /**
     * Every dynamic matching searchContent, one row each. The title is the owning task's content
     * shown whole, the content is the dynamic's own text trimmed around the match, and the avatar
     * data comes from the task's creator. Each row costs two extra lookups: the task by id, then
     * the contact by creator id.
     */
    private List<SearchChildInfo> getDynamicAll(String searchContent) {
        List<SearchChildInfo> searchResult;
        List<Dynamic> dynamics = TaskDaoHelper.getInstance().queryDynamicForSearch(searchContent, 0);
        // A null or empty query result gives a new empty list, so callers can addAll without a
        // null check.
        if (dynamics == null || dynamics.size() <= 0) {
            searchResult = new ArrayList<SearchChildInfo>();
        } else {
            searchResult = new ArrayList<SearchChildInfo>();
            for (Dynamic d : dynamics) {
                SearchChildInfo seachChildInfo = new SearchChildInfo();
                // The task is used without a null check, so each matched dynamic has to point at
                // an existing task.
                Task t = TaskDaoHelper.getInstance().getDataById(d.getTaskId());
                seachChildInfo.resultTitle = t.getContent();
                seachChildInfo.resultContent = interceptSearchContent(d.getContent(), searchContent);
                seachChildInfo.resultId = String.valueOf(d.getDynamicId());
                Contact c = ContactDaoHelper.getInstance().getDataById(t.getCreator());
                // With no contact found for the creator, resultHeadInfo stays at whatever
                // SearchChildInfo starts with.
                if (c != null) {
                    seachChildInfo.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                }
                searchResult.add(seachChildInfo);
            }
        }
        return searchResult;
    }

    /**
     * Dynamic preview. The DAO is asked with 4 while only three slots exist; the fourth row serves
     * only to set hasMore. Example: 4 rows fill all three children and set hasMore; 2 rows fill
     * seachChild1Info and seachChild2Info, leave seachChild3Info untouched and leave hasMore
     * unset.
     */
    private SearchInfo getDynamicLimit(String searchContent) {
        SearchInfo searchResult = null;
        List<Dynamic> results = TaskDaoHelper.getInstance().queryDynamicForSearch(searchContent, 4);
        if (results != null && results.size() > 0) {
            searchResult = new SearchInfo();
            searchResult.searchType = SEARCH_DYNAMIC;
            // More than three rows means at least one match has no slot to show it in.
            if (results.size() > 3)
                searchResult.hasMore = true;
            // Always true inside the outer check. The two blocks after this one repeat the same
            // steps for index 1 and index 2, each guarded by the list size.
            if (results.size() > 0) {
                searchResult.seachChild1Info = new SearchChildInfo();
                Contact c = null;
                Task t = TaskDaoHelper.getInstance().getDataById(results.get(0).getTaskId());
                searchResult.seachChild1Info.resultTitle = t.getContent();
                searchResult.seachChild1Info.resultContent = interceptSearchContent(results.get(0).getContent(), searchContent);
                searchResult.seachChild1Info.resultId = String.valueOf(results.get(0).getDynamicId());
                c = ContactDaoHelper.getInstance().getDataById(t.getCreator());
                if (c != null) {
                    searchResult.seachChild1Info.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                }
            }
            if (results.size() > 1) {
                searchResult.seachChild2Info = new SearchChildInfo();
                Contact c = null;
                Task t = TaskDaoHelper.getInstance().getDataById(results.get(1).getTaskId());
                searchResult.seachChild2Info.resultTitle = t.getContent();
                searchResult.seachChild2Info.resultContent = interceptSearchContent(results.get(1).getContent(), searchContent);
                searchResult.seachChild2Info.resultId = String.valueOf(results.get(1).getDynamicId());
                c = ContactDaoHelper.getInstance().getDataById(t.getCreator());
                if (c != null) {
                    searchResult.seachChild2Info.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                }
            }
            if (results.size() > 2) {
                searchResult.seachChild3Info = new SearchChildInfo();
                Contact c = null;
                Task t = TaskDaoHelper.getInstance().getDataById(results.get(2).getTaskId());
                searchResult.seachChild3Info.resultTitle = t.getContent();
                searchResult.seachChild3Info.resultContent = interceptSearchContent(results.get(2).getContent(), searchContent);
                searchResult.seachChild3Info.resultId = String.valueOf(results.get(2).getDynamicId());
                c = ContactDaoHelper.getInstance().getDataById(t.getCreator());
                if (c != null) {
                    searchResult.seachChild3Info.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                }
            }
        }
        return searchResult;
    }


    /**
     * Every task matching searchContent. The title is the task content trimmed around the match,
     * the brief description is shown as is, the id is the task id, and the avatar data comes from
     * the task's creator.
     */
    private List<SearchChildInfo> getTaskAll(String searchContent) {
        List<SearchChildInfo> searchResult;
        List<Task> tasks = TaskDaoHelper.getInstance().queryTaskForSearch(searchContent, 0);
        if (tasks == null || tasks.size() <= 0) {
            searchResult = new ArrayList<SearchChildInfo>();
        } else {
            searchResult = new ArrayList<SearchChildInfo>();
            for (Task t : tasks) {
                SearchChildInfo seachChildInfo = new SearchChildInfo();
                seachChildInfo.resultTitle = interceptSearchContent(t.getContent(), searchContent);
                seachChildInfo.resultContent = t.getDescriptionBrief();
                seachChildInfo.resultId = String.valueOf(t.getTaskId());
                Contact c = ContactDaoHelper.getInstance().getDataById(t.getCreator());
                if (c != null) {
                    seachChildInfo.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                }
                searchResult.add(seachChildInfo);
            }
        }
        return searchResult;
    }

    /**
     * Task preview. Unlike getTaskAll, both the content and the brief description go through
     * interceptSearchContent, so neither may be null for a matched task.
     */
    private SearchInfo getTaskLimit(String searchContent) {
        SearchInfo searchResult = null;
        // 4 gives three visible slots plus one extra row whose only effect is hasMore.
        List<Task> results = TaskDaoHelper.getInstance().queryTaskForSearch(searchContent, 4);
        if (results != null && results.size() > 0) {
            searchResult = new SearchInfo();
            searchResult.searchType = SEARCH_TASK;
            if (results.size() > 3)
                searchResult.hasMore = true;
            if (results.size() > 0) {
                searchResult.seachChild1Info = new SearchChildInfo();
                Contact c = null;
                searchResult.seachChild1Info.resultTitle = interceptSearchContent(results.get(0).getContent(), searchContent);
                searchResult.seachChild1Info.resultContent = interceptSearchContent(results.get(0).getDescriptionBrief(), searchContent);
                searchResult.seachChild1Info.resultId = String.valueOf(results.get(0).getTaskId());
                c = ContactDaoHelper.getInstance().getDataById(results.get(0).getCreator());
                if (c != null) {
                    searchResult.seachChild1Info.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                }
            }
            if (results.size() > 1) {
                searchResult.seachChild2Info = new SearchChildInfo();
                Contact c = null;
                searchResult.seachChild2Info.resultTitle = interceptSearchContent(results.get(1).getContent(), searchContent);
                searchResult.seachChild2Info.resultContent = interceptSearchContent(results.get(1).getDescriptionBrief(), searchContent);
                searchResult.seachChild2Info.resultId = String.valueOf(results.get(1).getTaskId());
                c = ContactDaoHelper.getInstance().getDataById(results.get(1).getCreator());
                if (c != null) {
                    searchResult.seachChild2Info.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                }
            }
            if (results.size() > 2) {
                searchResult.seachChild3Info = new SearchChildInfo();
                Contact c = null;
                searchResult.seachChild3Info.resultTitle = interceptSearchContent(results.get(2).getContent(), searchContent);
                searchResult.seachChild3Info.resultContent = interceptSearchContent(results.get(2).getDescriptionBrief(), searchContent);
                searchResult.seachChild3Info.resultId = String.valueOf(results.get(2).getTaskId());
                c = ContactDaoHelper.getInstance().getDataById(results.get(2).getCreator());
                if (c != null) {
                    searchResult.seachChild3Info.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                }
            }
        }
        return searchResult;
    }

    /**
     * Every matching mail as a SearchChildInfo row: the subject trimmed around the match as title,
     * the preview text as content, the mail uid as id. The sender list is split on ';', and its
     * first piece is looked up as a local contact's mail address for the avatar.
     */
    private List<SearchChildInfo> getMailAll(String searchContent) {
        List<SearchChildInfo> searchResult;
        List<MailMessages> mailMessageses = MailMessageDaoHelper.getInstance().queryMailForSearch(searchContent, 0);
        if (mailMessageses == null || mailMessageses.size() <= 0) {
            searchResult = new ArrayList<SearchChildInfo>();
        } else {
            searchResult = new ArrayList<SearchChildInfo>();
            for (MailMessages m : mailMessageses) {
                SearchChildInfo seachChildInfo = new SearchChildInfo();
                seachChildInfo.resultTitle = interceptSearchContent(m.getSubject(), searchContent);
                seachChildInfo.resultContent = m.getPreview();
                seachChildInfo.resultId = m.getUid();
                // The sender list must hold at least two ';'-separated pieces whenever no local
                // contact matches, because that fallback reads senders[1].
                String senders[] = m.getSender_list().split(";");
                Contact c = ContactDaoHelper.getInstance().getLocalContactByMail(senders[0]);
                if (c != null) {
                    seachChildInfo.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                } else {
                    // Without a local contact, the head shows an empty uid, avatar time "0" and
                    // senders[1] as the display name.
                    seachChildInfo.resultHeadInfo = new String[]{"", "0", senders[1]};
                }
                searchResult.add(seachChildInfo);
            }
        }
        return searchResult;
    }
    /**
     * Returns the DAO's own list when it has matches and a new empty list otherwise, so the result
     * is never null but, when non-empty, is the very list the DAO returned.
     */
    private List<MailMessages> getMailMessageAll(String searchContent) {
        List<MailMessages> searchResult;
        List<MailMessages> mailMessageses = MailMessageDaoHelper.getInstance().queryMailForSearch(searchContent, 0);
        if (mailMessageses == null || mailMessageses.size() <= 0) {
            searchResult = new ArrayList<MailMessages>();
        } else {
            searchResult = mailMessageses;
        }
        return searchResult;
    }
    /**
     * Mail preview built like the other Limit helpers, and it also records each mail's folder in
     * mailExtraFolderId. getFolder_id() is unboxed with intValue(), so a matched mail needs a
     * folder id. When no local contact matches, senders[0] is shown as the name.
     */
    private SearchInfo getMailLimit(String searchContent) {
        SearchInfo searchResult = null;
        List<MailMessages> results = MailMessageDaoHelper.getInstance().queryMailForSearch(searchContent, 4);
        if (results != null && results.size() > 0) {
            searchResult = new SearchInfo();
            searchResult.searchType = SEARCH_MAIL;
            // Same rule as the other previews: with 4 rows fetched, more than three means hasMore.
            if (results.size() > 3)
                searchResult.hasMore = true;
            if (results.size() > 0) {
                searchResult.seachChild1Info = new SearchChildInfo();
                searchResult.seachChild1Info.resultTitle = interceptSearchContent(results.get(0).getSubject(), searchContent);
                searchResult.seachChild1Info.resultContent = results.get(0).getPreview();
                searchResult.seachChild1Info.resultId = results.get(0).getUid();
                searchResult.seachChild1Info.mailExtraFolderId = results.get(0).getFolder_id().intValue();
                String senders[] = results.get(0).getSender_list().split(";");
                Contact c = ContactDaoHelper.getInstance().getLocalContactByMail(senders[0]);
                if (c != null) {
                    searchResult.seachChild1Info.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                } else {
                    searchResult.seachChild1Info.resultHeadInfo = new String[]{"", "0", senders[0]};
                }
            }
            if (results.size() > 1) {
                searchResult.seachChild2Info = new SearchChildInfo();
                searchResult.seachChild2Info.resultTitle = interceptSearchContent(results.get(1).getSubject(), searchContent);
                searchResult.seachChild2Info.resultContent = results.get(1).getPreview();
                searchResult.seachChild2Info.resultId = results.get(1).getUid();
                searchResult.seachChild2Info.mailExtraFolderId = results.get(1).getFolder_id().intValue();
                String senders[] = results.get(1).getSender_list().split(";");
                Contact c = ContactDaoHelper.getInstance().getLocalContactByMail(senders[0]);
                if (c != null) {
                    searchResult.seachChild2Info.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                } else {
                    searchResult.seachChild2Info.resultHeadInfo = new String[]{"", "0", senders[0]};
                }
            }
            if (results.size() > 2) {
                searchResult.seachChild3Info = new SearchChildInfo();
                searchResult.seachChild3Info.resultTitle = interceptSearchContent(results.get(2).getSubject(), searchContent);
                searchResult.seachChild3Info.resultContent = results.get(2).getPreview();
                searchResult.seachChild3Info.resultId = results.get(2).getUid();
                searchResult.seachChild3Info.mailExtraFolderId = results.get(2).getFolder_id().intValue();
                String senders[] = results.get(2).getSender_list().split(";");
                Contact c = ContactDaoHelper.getInstance().getLocalContactByMail(senders[0]);
                if (c != null) {
                    searchResult.seachChild3Info.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                } else {
                    searchResult.seachChild3Info.resultHeadInfo = new String[]{"", "0", senders[0]};
                }
            }
        }
        return searchResult;
    }


    /**
     * Every matching group: the subject is shown untrimmed, the content is empty, and the head
     * info uses the "GROUP" marker where the other categories put a uid, followed by the group id
     * and the subject.
     */
    private List<SearchChildInfo> getGroupAll(String searchContent) {
        List<SearchChildInfo> searchResult;
        List<GroupEQ> groupEQs = GroupDaoHelper.getInstance().queryGroupEQForSearch(searchContent, 0);
        if (groupEQs == null || groupEQs.size() <= 0) {
            searchResult = new ArrayList<SearchChildInfo>();
        } else {
            searchResult = new ArrayList<SearchChildInfo>();
            for (GroupEQ g : groupEQs) {
                SearchChildInfo seachChildInfo = new SearchChildInfo();
                seachChildInfo.resultTitle = g.getSubject();
                seachChildInfo.resultContent = "";
                seachChildInfo.resultId = g.getGroup_id();
                seachChildInfo.resultHeadInfo = new String[]{"GROUP", g.getGroup_id()+"", g.getSubject()};
                searchResult.add(seachChildInfo);
            }
        }
        return searchResult;
    }

    /**
     * Group preview. It uses the same 4-row query and three-slot filling as the other Limit
     * helpers, with the same field layout as getGroupAll.
     */
    private SearchInfo getGroupLimit(String searchContent) {
        SearchInfo searchResult = null;
        List<GroupEQ> results = GroupDaoHelper.getInstance().queryGroupEQForSearch(searchContent, 4);
        if (results != null && results.size() > 0) {
            searchResult = new SearchInfo();
            searchResult.searchType = SEARCH_GROUP;
            if (results.size() > 3)
                searchResult.hasMore = true;
            if (results.size() > 0) {
                searchResult.seachChild1Info = new SearchChildInfo();
                searchResult.seachChild1Info.resultTitle = results.get(0).getSubject();
                searchResult.seachChild1Info.resultContent = "";
                searchResult.seachChild1Info.resultId = results.get(0).getGroup_id();
                searchResult.seachChild1Info.resultHeadInfo = new String[]{"GROUP", results.get(0).getGroup_id()+"", results.get(0).getSubject()};
            }
            if (results.size() > 1) {
                searchResult.seachChild2Info = new SearchChildInfo();
                searchResult.seachChild2Info.resultTitle = results.get(1).getSubject();
                searchResult.seachChild2Info.resultContent = "";
                searchResult.seachChild2Info.resultId = results.get(1).getGroup_id();
                searchResult.seachChild2Info.resultHeadInfo = new String[]{"GROUP", results.get(1).getGroup_id()+"", results.get(1).getSubject()};
            }
            if (results.size() > 2) {
                searchResult.seachChild3Info = new SearchChildInfo();
                searchResult.seachChild3Info.resultTitle = results.get(2).getSubject();
                searchResult.seachChild3Info.resultContent = "";
                searchResult.seachChild3Info.resultId = results.get(2).getGroup_id();
                searchResult.seachChild3Info.resultHeadInfo = new String[]{"GROUP", results.get(2).getGroup_id()+"", results.get(2).getSubject()};
            }
        }
        return searchResult;
    }


    /**
     * Every matching contact: name as title, phone as content, uid as id. The head info comes
     * straight from the contact, so unlike the other categories no extra lookup is needed, and
     * nothing is trimmed around the match.
     */
    private List<SearchChildInfo> getContactAll(String searchContent) {
        List<SearchChildInfo> searchResult;
        List<Contact> contacts = ContactDaoHelper.getInstance().queryContactForSearch(searchContent, 0);
        if (contacts == null || contacts.size() <= 0) {
            searchResult = new ArrayList<SearchChildInfo>();
        } else {
            searchResult = new ArrayList<SearchChildInfo>();
            for (Contact c : contacts) {
                SearchChildInfo seachChildInfo = new SearchChildInfo();
                seachChildInfo.resultTitle = c.getName();
                seachChildInfo.resultContent = c.getPhone();
                seachChildInfo.resultId = c.getUid();
                seachChildInfo.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                searchResult.add(seachChildInfo);
            }
        }
        return searchResult;
    }

    /**
     * Contact preview with the same slot and hasMore rules; searchAll puts this section first in
     * the combined list.
     */
    private SearchInfo getContactLimit(String searchContent) {
        SearchInfo searchResult = null;
        List<Contact> results = ContactDaoHelper.getInstance().queryContactForSearch(searchContent, 4);
        if (results != null && results.size() > 0) {
            searchResult = new SearchInfo();
            searchResult.searchType = SEARCH_CONTACT;
            if (results.size() > 3)
                searchResult.hasMore = true;
            if (results.size() > 0) {
                searchResult.seachChild1Info = new SearchChildInfo();
                searchResult.seachChild1Info.resultTitle = results.get(0).getName();
                searchResult.seachChild1Info.resultContent = results.get(0).getPhone();
                searchResult.seachChild1Info.resultId = results.get(0).getUid();
                searchResult.seachChild1Info.resultHeadInfo = new String[]{results.get(0).getUid(), String.valueOf(results.get(0).getAvatarTime()), results.get(0).getName()};
            }
            if (results.size() > 1) {
                searchResult.seachChild2Info = new SearchChildInfo();
                searchResult.seachChild2Info.resultTitle = results.get(1).getName();
                searchResult.seachChild2Info.resultContent = results.get(1).getPhone();
                searchResult.seachChild2Info.resultId = results.get(1).getUid();
                searchResult.seachChild2Info.resultHeadInfo = new String[]{results.get(1).getUid(), String.valueOf(results.get(1).getAvatarTime()), results.get(1).getName()};
            }
            if (results.size() > 2) {
                searchResult.seachChild3Info = new SearchChildInfo();
                searchResult.seachChild3Info.resultTitle = results.get(2).getName();
                searchResult.seachChild3Info.resultContent = results.get(2).getPhone();
                searchResult.seachChild3Info.resultId = results.get(2).getUid();
                searchResult.seachChild3Info.resultHeadInfo = new String[]{results.get(2).getUid(), String.valueOf(results.get(2).getAvatarTime()), results.get(2).getName()};
            }
        }
        return searchResult;
    }

    /**
     * Every matching chat message. Each row looks up its conversation: type 1 treats the recipient
     * address as a group id, and any other type treats the text before the first '_' as a contact
     * id. The title is the group subject or contact name, or empty when the lookup finds nothing,
     * in which case resultHeadInfo is left as initialised.
     */
    private List<SearchChildInfo> getMessageAll(String searchContent) {
        List<SearchChildInfo> searchResult;
        List<Message> messages = MessageDaoHelper.getInstance().queryMessageForSearch(searchContent, 0);
        if (messages == null || messages.size() <= 0) {
            searchResult = new ArrayList<SearchChildInfo>();
        } else {
            searchResult = new ArrayList<SearchChildInfo>();
            for (Message m : messages) {
                SearchChildInfo seachChildInfo = new SearchChildInfo();
                // The conversation is used without a null check, so each matched message must
                // belong to an existing conversation.
                Conversation conversation = ConversationDaoHelper.getInstance().getDataById(m.getConversation_id());
                if (conversation.getType() == 1) {
                    GroupEQ g = GroupDaoHelper.getInstance().getGroupByGroupId(conversation.getRecipient_address());
                    seachChildInfo.resultTitle = g == null ? "" : g.getSubject();
                    if (g != null)
                        seachChildInfo.resultHeadInfo = new String[]{"GROUP", g.getGroup_id()+"", g.getSubject()};
                } else {
                    // Example: recipient address "u42_7" looks up contact "u42"; an address with
                    // no '_' is used whole, since split then returns a single piece.
                    Contact c = ContactDaoHelper.getInstance().getDataById(conversation.getRecipient_address().split("_")[0]);
                    seachChildInfo.resultTitle = c == null ? "" : c.getName();
                    if (c != null)
                        seachChildInfo.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                }
                // Content and id are set after the title lookup, so they are filled even when that
                // lookup found nothing.
                seachChildInfo.resultContent = interceptSearchContent(m.getContent(), searchContent);
                // The id joins conversation and message ids with '#': conversation 12 and message
                // 305 give "12#305", which a receiver can split back into both parts.
                seachChildInfo.resultId = m.getConversation_id() + "#" + m.getId();
                searchResult.add(seachChildInfo);
            }
        }
        return searchResult;
    }

    /**
     * Message preview. Beyond what getMessageAll does, it handles conversation type 2 by showing
     * the contact returned by getGroupTeam(), and logs the recipient address whenever a group or
     * contact lookup finds nothing. The three slot blocks repeat the same steps for index 0, 1 and
     * 2.
     */
    private SearchInfo getMessageLimit(String searchContent) {
        SearchInfo searchResult = null;
        List<Message> results = MessageDaoHelper.getInstance().queryMessageForSearch(searchContent, 4);
        if (results != null && results.size() > 0) {
            searchResult = new SearchInfo();
            searchResult.searchType = SEARCH_MESSAGE;
            if (results.size() > 3)
                searchResult.hasMore = true;
            if (results.size() > 0) {
                searchResult.seachChild1Info = new SearchChildInfo();
                Conversation conversation = ConversationDaoHelper.getInstance().getDataById(results.get(0).getConversation_id());
                // Type 1 goes to the group table; the recipient address is passed whole as the
                // group id.
                if (conversation.getType() == 1) {
                    GroupEQ g = GroupDaoHelper.getInstance().getGroupByGroupId(conversation.getRecipient_address());
                    searchResult.seachChild1Info.resultTitle = g == null ? "" : g.getSubject();
                    if (g != null) {
                        searchResult.seachChild1Info.resultHeadInfo = new String[]{"GROUP", g.getGroup_id()+"", g.getSubject()};
                    } else {
                        MyLogger.getLogger().d("SearchMgr::getMessageLimit, get GroupEQ is null, id is " + conversation.getRecipient_address());
                    }
                } else if (conversation.getType() == 2) {
                    // gt is used without a null check, so getGroupTeam() must return a contact
                    // whenever a type 2 conversation matches.
                    Contact gt = ContactDaoHelper.getInstance().getGroupTeam();
                    searchResult.seachChild1Info.resultTitle = gt.getName();
                    searchResult.seachChild1Info.resultHeadInfo = new String[]{gt.getUid(), String.valueOf(gt.getAvatarTime()), gt.getName()};
                } else {
                    // Every remaining type resolves a contact from the text before the first '_'
                    // of the recipient address, as in getMessageAll.
                    Contact c = ContactDaoHelper.getInstance().getDataById
                            (conversation.getRecipient_address().split("_")[0]);
                    searchResult.seachChild1Info.resultTitle = c == null ? "" : c.getName();
                    if (c != null) {
                        searchResult.seachChild1Info.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                    } else {
                        MyLogger.getLogger().d("SearchMgr::getMessageLimit, get Contact is null, id is " + conversation.getRecipient_address());
                    }
                }
                // Set after the branch, so the snippet and id are present even when the title
                // lookup failed and only a log line was written.
                searchResult.seachChild1Info.resultContent = interceptSearchContent(results.get(0).getContent(), searchContent);
                searchResult.seachChild1Info.resultId = results.get(0).getConversation_id() + "#" + results.get(0).getId();
            }
            // Second slot: the same conversation lookup and type branching as the first, applied
            // to index 1.
            if (results.size() > 1) {
                searchResult.seachChild2Info = new SearchChildInfo();
                Conversation conversation = ConversationDaoHelper.getInstance().getDataById(results.get(1).getConversation_id());
                if (conversation.getType() == 1) {
                    GroupEQ g = GroupDaoHelper.getInstance().getGroupByGroupId(conversation.getRecipient_address());
                    searchResult.seachChild2Info.resultTitle = g == null ? "" : g.getSubject();
                    if (g != null) {
                        searchResult.seachChild2Info.resultHeadInfo = new String[]{"GROUP", g.getGroup_id()+"", g.getSubject()};
                    } else {
                        MyLogger.getLogger().d("SearchMgr::getMessageLimit, get GroupEQ is null, id is " + conversation.getRecipient_address());
                    }
                } else if (conversation.getType() == 2) {
                    Contact gt = ContactDaoHelper.getInstance().getGroupTeam();
                    searchResult.seachChild2Info.resultTitle = gt.getName();
                    searchResult.seachChild2Info.resultHeadInfo = new String[]{gt.getUid(), String.valueOf(gt.getAvatarTime()), gt.getName()};
                } else {
                    Contact c = ContactDaoHelper.getInstance().getDataById
                            (conversation.getRecipient_address().split("_")[0]);
                    searchResult.seachChild2Info.resultTitle = c == null ? "" : c.getName();
                    if (c != null) {
                        searchResult.seachChild2Info.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                    } else {
                        MyLogger.getLogger().d("SearchMgr::getMessageLimit, get Contact is null, id is " + conversation.getRecipient_address());
                    }
                }
                searchResult.seachChild2Info.resultContent = interceptSearchContent(results.get(1).getContent(), searchContent);
                searchResult.seachChild2Info.resultId = results.get(1).getConversation_id() + "#" + results.get(1).getId();
            }
            // Third slot, for index 2; a fourth fetched row is never turned into a slot and only
            // shows up as hasMore.
            if (results.size() > 2) {
                searchResult.seachChild3Info = new SearchChildInfo();
                Conversation conversation = ConversationDaoHelper.getInstance().getDataById(results.get(2).getConversation_id());
                if (conversation.getType() == 1) {
                    GroupEQ g = GroupDaoHelper.getInstance().getGroupByGroupId(conversation.getRecipient_address());
                    searchResult.seachChild3Info.resultTitle = g == null ? "" : g.getSubject();
                    if (g != null) {
                        searchResult.seachChild3Info.resultHeadInfo = new String[]{"GROUP", g.getGroup_id()+"", g.getSubject()};
                    } else {
                        MyLogger.getLogger().d("SearchMgr::getMessageLimit, get GroupEQ is null, id is " + conversation.getRecipient_address());
                    }
                } else if (conversation.getType() == 2) {
                    Contact gt = ContactDaoHelper.getInstance().getGroupTeam();
                    searchResult.seachChild3Info.resultTitle = gt.getName();
                    searchResult.seachChild3Info.resultHeadInfo = new String[]{gt.getUid(), String.valueOf(gt.getAvatarTime()), gt.getName()};
                } else {
                    Contact c = ContactDaoHelper.getInstance().getDataById
                            (conversation.getRecipient_address().split("_")[0]);
                    searchResult.seachChild3Info.resultTitle = c == null ? "" : c.getName();
                    if (c != null) {
                        searchResult.seachChild3Info.resultHeadInfo = new String[]{c.getUid(), String.valueOf(c.getAvatarTime()), c.getName()};
                    } else {
                        MyLogger.getLogger().d("SearchMgr::getMessageLimit, get Contact is null, id is " + conversation.getRecipient_address());
                    }
                }
                searchResult.seachChild3Info.resultContent = interceptSearchContent(results.get(2).getContent(), searchContent);
                searchResult.seachChild3Info.resultId = results.get(2).getConversation_id() + "#" + results.get(2).getId();
            }
        }
        return searchResult;
    }

    /**
     * 截取结果文本：命中位置之前超过 5 个字符时，从命中前 5 个字符处开始并加上 "..."
     */
    private String interceptSearchContent(String result, String searchContent) {
        // result must not be null, since indexOf is called on it directly. The match is
        // case-sensitive, as String.indexOf is.
        String resultStr = result;
        // A miss gives -1, so the text comes back unchanged; a hit at index 0 to 5 is also
        // returned whole.
        int index = resultStr.indexOf(searchContent);
        // Example: in "Hello world, meeting today" the word "meeting" starts at 13, so beginIndex
        // is 8 and the result is "...rld, meeting today". A hit at 6 keeps one character cut off:
        // "Hello meeting" becomes "...ello meeting".
        if (index > 5) {
            int beginIndex = index - 5;
            // Only the start is trimmed; the text after the match is kept in full however long it
            // is.
            resultStr = "..." + resultStr.substring(beginIndex);
        }
        return resultStr;
    }
}
