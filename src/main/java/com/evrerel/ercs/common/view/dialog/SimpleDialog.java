package com.evrerel.ercs.common.view.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A Dialog whose content is a message, a single-choice list or a multi-choice list.
 */
public class SimpleDialog extends Dialog {

    private ListView mListView;

    public SimpleDialog(Context context) {
        this(context, 0);
    }

    public SimpleDialog(Context context, int style) {
        super(context, style);
    }

    public SimpleDialog message(CharSequence message) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getContext().getResources().getDisplayMetrics());
        TextView text = new TextView(getContext());
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setTextColor(0xFF333333);
        text.setPadding(padding, padding, padding, padding);
        text.setText(message);
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(text, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    /**
     * Shows the items as a list; checked[i] tells whether item i starts checked.
     */
    public SimpleDialog items(CharSequence[] items, boolean[] checked, boolean multiChoice, AdapterView.OnItemClickListener listener) {
        mListView = new ListView(getContext());
        mListView.setChoiceMode(multiChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(new ArrayAdapter<CharSequence>(getContext(), multiChoice
                ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice, items));
        for (int i = 0; i < items.length; i++) {
            mListView.setItemChecked(i, checked[i]);
        }
        mListView.setOnItemClickListener(listener);
        setContentView(mListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public ListView getListView() {
        return mListView;
    }

    public static class Builder extends Dialog.Builder {
        protected CharSequence mMessage;
        protected CharSequence[] mItems;
        protected boolean mMultiChoice;
        /**
         * The checked state of each item, kept here so it can be read after the dialog closes.
         */
        protected boolean[] mChecked;

        public Builder() {
            super();
        }

        public Builder(int styleId) {
            super(styleId);
        }

        public Builder message(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder items(CharSequence[] items, int selectedIndex) {
            return setItems(items, false, selectedIndex);
        }

        public Builder multiChoiceItems(CharSequence[] items, int... selectedIndexes) {
            return setItems(items, true, selectedIndexes);
        }

        private Builder setItems(CharSequence[] items, boolean multiChoice, int... selected) {
            mItems = items;
            mMultiChoice = multiChoice;
            mChecked = new boolean[items == null ? 0 : items.length];
            if (selected != null) {
                for (int index : selected) {
                    if (index >= 0 && index < mChecked.length) {
                        mChecked[index] = true;
                    }
                }
            }
            return this;
        }

        /**
         * @return the index of the checked item, or -1 when none is checked
         */
        public int getSelectedIndex() {
            if (mChecked != null) {
                for (int i = 0; i < mChecked.length; i++) {
                    if (mChecked[i]) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * @return the checked item, or null when none is checked
         */
        public CharSequence getSelectedValue() {
            int index = getSelectedIndex();
            return index < 0 ? null : mItems[index];
        }

        /**
         * @return the checked indexes in ascending order, or null when none is checked
         */
        public int[] getSelectedIndexes() {
            if (mChecked == null) {
                return null;
            }
            int count = 0;
            for (boolean checked : mChecked) {
                if (checked) {
                    count++;
                }
            }
            if (count == 0) {
                return null;
            }
            int[] result = new int[count];
            for (int i = 0, j = 0; i < mChecked.length; i++) {
                if (mChecked[i]) {
                    result[j++] = i;
                }
            }
            return result;
        }

        /**
         * @return the checked items in list order, or null when none is checked
         */
        public CharSequence[] getSelectedValues() {
            int[] indexes = getSelectedIndexes();
            if (indexes == null) {
                return null;
            }
            CharSequence[] result = new CharSequence[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                result[i] = mItems[indexes[i]];
            }
            return result;
        }

        @Override
        public Builder title(CharSequence title) {
            super.title(title);
            return this;
        }

        @Override
        public Builder positiveAction(CharSequence text) {
            super.positiveAction(text);
            return this;
        }

        @Override
        public Builder negativeAction(CharSequence text) {
            super.negativeAction(text);
            return this;
        }

        @Override
        public Builder positiveColor(int colorRes) {
            super.positiveColor(colorRes);
            return this;
        }

        @Override
        public Builder negativeColor(int colorRes) {
            super.negativeColor(colorRes);
            return this;
        }

        @Override
        public Builder line(boolean titleLine, boolean actionLine) {
            super.line(titleLine, actionLine);
            return this;
        }

        @Override
        public Builder cancel(boolean cancelable, boolean canceledOnTouchOutside) {
            super.cancel(cancelable, canceledOnTouchOutside);
            return this;
        }

        @Override
        public Builder contentView(int layoutId) {
            super.contentView(layoutId);
            return this;
        }

        @Override
        protected Dialog onBuild(Context context, int styleId) {
            SimpleDialog dialog = new SimpleDialog(context, styleId);
            if (mItems != null) {
                dialog.items(mItems, mChecked.clone(), mMultiChoice, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ListView list = (ListView) parent;
                        for (int i = 0; i < mChecked.length; i++) {
                            mChecked[i] = list.isItemChecked(i);
                        }
                    }
                });
            } else if (mMessage != null) {
                dialog.message(mMessage);
            }
            return dialog;
        }
    }
}
