package com.evrerel.ercs.message.jimao.deckview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrerel.ercs.common.utils.ThemeUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stack of cards, one per item of the callback's data: the item in front (the first one, or
 * the one scrolled to) is fully visible, the next {@link #VISIBLE_BEHIND} peek out below it,
 * each a little smaller. Cards are made and filled through the callback; when the data loses an
 * item its card goes, and when no item is left the callback hears it.
 *
 * @param <T> the item type
 */
public class DeckView<T> extends FrameLayout {

    public interface Callback<T> {
        /** The items, in deck order; the list is read on initialize and on every change. */
        ArrayList<T> getData();

        /** A card for the item was made; fill it (through {@link DeckChildView#onDataLoaded}). */
        void loadViewData(WeakReference<DeckChildView<T>> dcv, T item);

        /** The item's card was removed. */
        void unloadViewData(T item);

        /** The item's card was dismissed by the user. */
        void onViewDismissed(T item);

        void onItemClick(T item);

        void onItemChildViewClick(T item, int viewId);

        /** The last card is gone. */
        void onNoViewsToDeck();
    }

    /** Number of cards shown behind the front one. */
    public static final int VISIBLE_BEHIND = 2;
    private static final int PEEK_DP = 10;
    private static final float SCALE_STEP = 0.05f;

    private Callback<T> callback;
    private final List<T> items = new ArrayList<>();
    private final Map<T, DeckChildView<T>> views = new HashMap<>();
    private int frontIndex = 0;

    private final DeckChildView.ClickHandler<T> clickHandler = new DeckChildView.ClickHandler<T>() {
        @Override
        public void onCardClick(DeckChildView<T> view) {
            if (callback != null && view.getItem() != null) {
                callback.onItemClick(view.getItem());
            }
        }

        @Override
        public void onCardChildClick(DeckChildView<T> view, int viewId) {
            if (callback != null && view.getItem() != null) {
                callback.onItemChildViewClick(view.getItem(), viewId);
            }
        }
    };

    public DeckView(Context context) {
        super(context);
        init();
    }

    public DeckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeckView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        int side = ThemeUtil.dpToPx(getContext(), 24);
        int top = ThemeUtil.dpToPx(getContext(), 16);
        // Room below the front card for the cards peeking out behind it.
        setPadding(side, top, side, top + ThemeUtil.dpToPx(getContext(), PEEK_DP) * VISIBLE_BEHIND);
        setClipToPadding(false);
        setClipChildren(false);
    }

    /** Connects the deck to its data and builds the cards. */
    public void initialize(Callback<T> callback) {
        this.callback = callback;
        frontIndex = 0;
        notifyDataSetChanged();
    }

    /** Re-reads the data: cards of removed items go, new items get cards. */
    public void notifyDataSetChanged() {
        if (callback == null) {
            return;
        }
        List<T> data = callback.getData();
        List<T> newItems = data == null ? new ArrayList<T>() : new ArrayList<>(data);

        T front = frontIndex < items.size() ? items.get(frontIndex) : null;
        for (T old : new ArrayList<>(views.keySet())) {
            if (!containsSame(newItems, old)) {
                DeckChildView<T> view = views.remove(old);
                removeView(view);
                callback.unloadViewData(old);
            }
        }
        items.clear();
        items.addAll(newItems);
        for (T item : items) {
            if (!views.containsKey(item)) {
                DeckChildView<T> view = new DeckChildView<>(getContext());
                view.bind(item, clickHandler);
                views.put(item, view);
                addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                callback.loadViewData(new WeakReference<>(view), item);
            }
        }

        // The front card stays in front while it is there; else the one that took its place.
        int index = front == null ? -1 : indexOfSame(items, front);
        if (index >= 0) {
            frontIndex = index;
        } else if (frontIndex >= items.size()) {
            frontIndex = Math.max(0, items.size() - 1);
        }
        layoutDeck();

        if (items.isEmpty()) {
            callback.onNoViewsToDeck();
        }
    }

    /** Brings the card of the item at that index of the data to the front. */
    public void scrollToChild(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        frontIndex = index;
        layoutDeck();
    }

    /** The card showing the item, or null. */
    public DeckChildView<T> getChildViewForTask(T item) {
        DeckChildView<T> view = views.get(item);
        if (view == null) {
            for (Map.Entry<T, DeckChildView<T>> entry : views.entrySet()) {
                if (entry.getKey() == item) {
                    return entry.getValue();
                }
            }
        }
        return view;
    }

    /**
     * The front card on top, then each following one a step lower and smaller; cards before the
     * front one and beyond the visible ones are hidden.
     */
    private void layoutDeck() {
        int peek = ThemeUtil.dpToPx(getContext(), PEEK_DP);
        for (int i = items.size() - 1; i >= 0; i--) {
            DeckChildView<T> view = views.get(items.get(i));
            if (view == null) {
                continue;
            }
            int depth = i - frontIndex;
            if (depth < 0 || depth > VISIBLE_BEHIND) {
                view.setVisibility(View.GONE);
                continue;
            }
            view.setVisibility(View.VISIBLE);
            float scale = 1f - depth * SCALE_STEP;
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setPivotY(0);
            view.setTranslationY(depth * peek);
            view.setEnabled(depth == 0);
            // Drawn later means drawn on top: the deepest visible card first, the front one last.
            view.bringToFront();
        }
        requestLayout();
        invalidate();
    }

    private static <T> boolean containsSame(List<T> list, T item) {
        return indexOfSame(list, item) >= 0;
    }

    private static <T> int indexOfSame(List<T> list, T item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item || list.get(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }
}
