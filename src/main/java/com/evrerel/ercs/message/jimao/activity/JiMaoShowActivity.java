package com.evrerel.ercs.message.jimao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.message.JiMaoEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.VoicePlayer;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.message.jimao.deckview.JiMaoInfo;
import com.evrerel.ercs.message.jimao.deckview.views.DeckChildView;
import com.evrerel.ercs.message.jimao.deckview.views.DeckView;
import com.evrerel.ercs.message.jimao.manager.JiMaoManager;
import com.selrilin.sdk.utils.MD5;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shows pending items as a deck of cards; each card is removed once read or deferred, and the
 * screen closes when none are left.
 */
public class JiMaoShowActivity extends BaseEventActivity {

    public static void showActivity(Context context) {
        // The shown flag is set before launch and cleared in onDestroy.
        JiMaoManager.getInstance().setJMShow(true);
        Intent intent = new Intent(context, JiMaoShowActivity.class);
        // A new task is required because this may be started from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    DeckView<JiMaoInfo> mDeckView;
    ArrayList<JiMaoInfo> mEntries = new ArrayList<JiMaoInfo>();

    /**
     * Stays -1 in the shown code, so the scroll below never runs.
     */
    int scrollToChildIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEntries.addAll(JiMaoManager.getInstance().getJMMessage());
        // With nothing to show the screen closes before any layout is set.
        if(mEntries.size() == 0) {
            MyLogger.getLogger().d("JiMaoShowActivity is create, but JMMessage size is 0");
            finish();
            return;
        }
        setContentView(R.layout.activity_jimao_show);
        setSwipeBackEnable(false);
        initView();
    }

    private void initView() {
        mDeckView = (DeckView<JiMaoInfo>) findViewById(R.id.deckview);
        DeckView.Callback<JiMaoInfo> deckViewCallback = new DeckView.Callback<JiMaoInfo>() {
            @Override
            public ArrayList<JiMaoInfo> getData() {
                return mEntries;
            }
            @Override
            public void loadViewData(WeakReference<DeckChildView<JiMaoInfo>> dcv, JiMaoInfo item) {
                loadViewDataInternal(item, dcv);
            }

            @Override
            public void unloadViewData(JiMaoInfo item) {
            }

            @Override
            public void onViewDismissed(JiMaoInfo item) {
            }

            @Override
            public void onItemClick(JiMaoInfo item) {
            }

            @Override
            public void onItemChildViewClick(JiMaoInfo item, int viewId) {
                if(viewId == R.id.jimao_read) {
                    // Non-audio items count as read at once; for audio this button means read
                    // later.
                    onReadBtnClick(item, !"audio".equals(item.type));
                } else if(viewId == R.id.content_btn) {
                    MobclickAgent.onEvent(JiMaoShowActivity.this, "JiMaoReadAudio");
                    onAudioBtnClick(item);
                }
            }

            @Override
            public void onNoViewsToDeck() {
                finish();
            }
        };
        mDeckView.initialize(deckViewCallback);

        if(scrollToChildIndex != -1) {
            mDeckView.post(new Runnable() {
                @Override
                public void run() {
                    mDeckView.scrollToChild(scrollToChildIndex);
                }
            });
        }
    }

    /**
     * Removes the card first, then updates the local message and the server; isRead picks "read"
     * or "read_later".
     */
    void onReadBtnClick(JiMaoInfo item, boolean isRead) {
        mEntries.remove(item);
        mDeckView.notifyDataSetChanged();
        updateMessageRead(item, isRead);
        if(isRead) {
            MobclickAgent.onEvent(JiMaoShowActivity.this, "JiMaoTextRead");
        } else {
            MobclickAgent.onEvent(JiMaoShowActivity.this, "JiMaoAudioReadLater");
        }
        RequestParams requestParams = new RequestParams();
        requestParams.add("action", isRead ? "read" : "read_later");
        HttpEqClient.get(HttpEqClient.Message.getJiMaoInfo(item.jid), requestParams, null);
    }

    void onAudioBtnClick(JiMaoInfo item){
        // The voice file is looked up by the MD5 of the content; if it is not yet on disk the tap
        // does nothing.
        File file = new File(FileUtil.ACCOUNT_VOICE, MD5.Md5(item.content) + ".amr");
        if(file.exists()) {
            playAudio(item, file.getAbsolutePath());
        }
    }

    void playAudio(final JiMaoInfo item, String path) {
    	final ImageView recording_iv = mDeckView.getChildViewForTask(item).getRecordingIv();
        VoicePlayer.getInstance().playVoice(path, false, new VoicePlayer.MediaPlayerCallback() {
			@Override
			public void onStart() {
				recording_iv.setBackgroundResource(R.drawable.msg_from_playing_voice);
				AnimationDrawable drawable = (AnimationDrawable)recording_iv.getBackground();
				drawable.start();
			}
			
			@Override
			public void onStop(boolean isComplete) {
				Drawable background = recording_iv.getBackground();
				if (background instanceof AnimationDrawable) {
					AnimationDrawable drawable = (AnimationDrawable)background;
					drawable.stop();
				}
				recording_iv.setBackgroundResource(R.drawable.jimao_record_play);
				// Only playback that runs to the end marks the item read and removes its card.
				if(isComplete && mEntries.contains(item)) {
					onReadBtnClick(item, true);
				}
			}
		});
	}

    void updateMessageRead(JiMaoInfo item, boolean isAudioRead) {
        // Read is set to 0, and play to 0 for read or 1 for read later; the conversation unread
        // count is decremented but never below 0.
        Message message = MessageDaoHelper.getInstance().getDataById(String.valueOf(item.messageId));
        if (message != null) {
            message.setRead(0);
            message.setPlay(isAudioRead? 0 : 1);
            MessageDaoHelper.getInstance().updateData(message);
            Conversation conversation = ConversationDaoHelper.getInstance().getDataById(message.getConversation_id());
            // The conversation is assumed to exist once the message does.
            if (conversation.getUnread_count() > 0) {
                conversation.setUnread_count(conversation.getUnread_count() - 1);
                ConversationDaoHelper.getInstance().updateData(conversation);
            }
        }
    }

    void loadViewDataInternal(JiMaoInfo datum, WeakReference<DeckChildView<JiMaoInfo>> weakView) {
            // The card may already be gone; the reference is read twice, so it can clear in
            // between.
            if (weakView.get() != null) {
                weakView.get().onDataLoaded(datum);
            }
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        if(iEventType instanceof JiMaoEvent) {
            JiMaoEvent event = (JiMaoEvent) iEventType;
            // Action 0 adds a new item to the deck unless an entry with the same jid is already
            // there.
            if(event.getAction() == JiMaoEvent.ACTION_ADD) {
                // skip entries that are already on the deck
                for (JiMaoInfo jiMaoInfo : mEntries) {
                    if(jiMaoInfo.jid == event.getJiMaoInfo().jid) {
                        return;
                    }
                }
                mEntries.add(event.getJiMaoInfo());
                mDeckView.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        JiMaoManager.getInstance().setJMShow(false);
        // Stops any voice still playing so it does not outlive the screen.
        if(VoicePlayer.getInstance().isPlaying()){
            VoicePlayer.getInstance().stopPlayVoice(false) ;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is swallowed; the deck can only be left by handling every card.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
