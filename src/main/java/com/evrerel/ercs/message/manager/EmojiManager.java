/*
 * Builds a paged emoji picker inside a given layout and turns emoji codes in text into inline
 * images. initEmojiGrid runs its steps in a fixed order: it finds the pager and indicator views,
 * gets the shared EmojiParser, splits the parser's codes into grid pages of maxItems entries plus
 * a delete button, adds one indicator dot per page, then attaches the pager adapter and page
 * listener. Tapping an emoji inserts its image span at the cursor of the supplied EditText, and
 * tapping delete sends it a delete key. The static getSmileySpan does this conversion for any text
 * and also colors two mention markers.
 */
package com.evrerel.ercs.message.manager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.common.utils.AtContactSpan;
import com.evrerel.ercs.common.utils.EmojiParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

public class EmojiManager {


    /**
     * pageViews holds the prebuilt grid pages; the adapter and the indicator both index into it,
     * so their counts match.
     */
    private ViewPager viewPager;
    private ArrayList<View> pageViews;
    private ViewGroup pageIndicator;
    /**
     * One indicator dot per page, in page order.
     */
    private ImageView[] imageViews;
    private Context mContext;
    private EmojiParser mDefaultParser;
    private static final String EMOJI_ITEM_IMAGE = "ItemImage";
    private static final String EMOJI_ITEM_TEXT = "ItemText";
    private static final String EMOJI_ITEM_TYPE_DEL_BTN = "del_btn";
    /**
     * Emojis per page, not counting the delete button added to each page.
     */
    private int maxItems = 20;
    /**
     * Both type values currently select the same parser.
     */
    public static final int TYPE_EMOJI_DEFAULT = 0;

    public static final int TYPE_EMOJI_NEW = 1;


    public EmojiManager(Context context) {
        mContext = context;
    }

    /**
     * Init emoji grid views.
     */
    public void initEmojiGrid(View parent,EditText inputView, int type) {
        // Order matters: initViews creates pageViews, the parser must exist before pages are
        // built, and the indicator is sized from the finished page list.
        initViews(parent);
        initParserAndPages(type);
        createEmojiGridPages(inputView, type);
        initPageIndicator();
        setAdapterAndListener();
    }

    private void initViews(View parent) {
        viewPager = (ViewPager) parent.findViewById(R.id.vp_emoji);
        pageViews = new ArrayList<View>();
        pageIndicator = (ViewGroup) parent.findViewById(R.id.ll_emoji_page_indicator);
        // Clears dots left by an earlier call, so calling initEmojiGrid again does not duplicate
        // them.
        pageIndicator.removeAllViews();
    }

    private void initPageIndicator() {
        imageViews = new ImageView[pageViews.size()];
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView imageView = new ImageView(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(lp);
            // The view keeps this same params object, so margins set after setLayoutParams still
            // apply when it is added.
            lp.leftMargin = 10;
            lp.rightMargin = 10;

            imageViews[i] = imageView;


            // The first dot starts selected to match the pager's initial page 0.
            if (i == 0) {
                // default select first page
                imageViews[i].setBackgroundResource(R.drawable.msg_emoji_page_indicator_slted);
            } else {
                imageViews[i].setBackgroundResource(R.drawable.msg_emoji_page_indicator_unslted);
            }

            pageIndicator.addView(imageViews[i]);
        }
    }

    private void initParserAndPages(int type) {
        switch (type) {
            case TYPE_EMOJI_NEW:
            case TYPE_EMOJI_DEFAULT:
                // Both types use the one emoji set there is; any other type leaves mDefaultParser
                // null and createEmojiGridPages then throws.
                mDefaultParser = EmojiParser.getInstance(mContext);

                break;
            default:

                break;
        }
    }


    private void setAdapterAndListener() {
        viewPager.setAdapter(new GuidePageAdapter(pageViews));
        viewPager.setOnPageChangeListener(new GuidePageChangeListener(imageViews));
    }

    private void createEmojiGridPages(EditText inputView, int type) {
        String[] emojiTexts = mDefaultParser.getSmilyTextArray();
        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
        // i is 1-based, so i % maxItems closes a page after every twentieth emoji, and the last
        // emoji closes a final shorter page. With 45 codes, pages close at i = 20, 40 and 45,
        // giving 3 pages of 21, 21 and 6 items including delete buttons. An empty array produces
        // no pages.
        for (int i = 1; i <= emojiTexts.length; i++) {
            HashMap<String, Object> map;
            int index = i - 1;
            map = new HashMap<String, Object>();
            String emojiCode = emojiTexts[index];
            map.put(EMOJI_ITEM_IMAGE, mDefaultParser.getSmileyDrawableId(emojiCode));
            map.put(EMOJI_ITEM_TEXT, emojiCode);
            lstImageItem.add(map);
            if ((i != 0 && i % maxItems == 0)
                    || i == emojiTexts.length) {
                map = new HashMap<String, Object>();
                map.put(EMOJI_ITEM_IMAGE, R.drawable.msg_emoji_del_btn_nor);
                map.put(EMOJI_ITEM_TEXT, EMOJI_ITEM_TYPE_DEL_BTN);
                lstImageItem.add(map);
                // The adapter gets a clone because lstImageItem is cleared and reused for the next
                // page right after this.
                SimpleAdapter saImageItems = new SimpleAdapter(mContext,
                        (ArrayList<HashMap<String, Object>>) lstImageItem.clone(), R.layout.msg_emoji_grid_layout_item,
                        new String[]{EMOJI_ITEM_IMAGE}, new int[]{R.id.iv_emoji_item});

                GridView gridview = (GridView) LayoutInflater.from(mContext).inflate(R.layout.msg_emoji_grid_layout, null);
                gridview.setAdapter(saImageItems);
                // Each page gets its own listener, but all of them write into the same inputView.
                gridview.setOnItemClickListener(new ItemClickListener(inputView));
                pageViews.add(gridview);
                lstImageItem.clear();
            }
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * One reusable key-down event that deletes a single character before the cursor.
         */
        final KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DEL);
        EditText inputView;

        ItemClickListener(EditText et) {
            this.inputView = et;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> item = (HashMap<String, Object>) parent
                    .getItemAtPosition(position);
            // Concatenation turns the stored value into a string; delete items are recognized by
            // this text marker, not by their image.
            String itemText = "" + item.get(EMOJI_ITEM_TEXT);
            int index = inputView.getSelectionStart();
            Editable editable = inputView.getText();
            if (itemText.equals(EMOJI_ITEM_TYPE_DEL_BTN)) {
                // At position 0 there is nothing before the cursor, so delete does nothing.
                if (index > 0) {
                    inputView.onKeyDown(KeyEvent.KEYCODE_DEL,
                            keyEventDown);
                }
            } else {
                try {
                    CharSequence emojiChar = getSmileySpan(itemText,
                            inputView.getTextSize());
                    // Inserts at the selection start and moves the cursor to just after the
                    // inserted span.
                    editable.insert(index, emojiChar);
                    Selection.setSelection(editable,
                            emojiChar.length() + index);
                } catch (Exception e) {
                    // If building or inserting the span throws, the text from the cursor to the
                    // end is removed.
                    editable.replace(index, editable.toString().length(), "");
                }
            }

        }
    }

    private class GuidePageChangeListener implements
            ViewPager.OnPageChangeListener {
        ImageView[] imageViews;

        GuidePageChangeListener(ImageView[] ivs) {
            this.imageViews = ivs;
        }

        public void onPageScrollStateChanged(int state) {

        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Marks the dot of the selected page and resets every other dot to unselected.
         */
        public void onPageSelected(int position) {
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[position]
                        .setBackgroundResource(R.drawable.msg_emoji_page_indicator_slted);
                if (position != i) {
                    imageViews[i]
                            .setBackgroundResource(R.drawable.msg_emoji_page_indicator_unslted);
                }
            }
        }
    }

    /**
     * Serves the prebuilt pages: instantiateItem adds the stored view and returns it as its own
     * key, isViewFromObject checks that key by identity, and destroyItem removes the view again.
     */
    private class GuidePageAdapter extends PagerAdapter {
        ArrayList<View> pageViews;

        GuidePageAdapter(ArrayList<View> pvs) {
            this.pageViews = pvs;
        }

        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * No state is saved, so nothing about the pages is restored when the pager is recreated.
         */
        public Parcelable saveState() {
            return null;
        }

        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    /**
     * Wraps the text in a SpannableStringBuilder and puts an image span over every match of the
     * parser's pattern that has a drawable in mSmileyToRes. Matches without a drawable stay plain
     * text, and null input yields an empty string.
     */
    public static CharSequence getSmileySpan(CharSequence text, final float textSize) {
        if (text == null)
            return "";
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = EmojiParser.getInstance(RCSApp.getInstance()).mPattern.matcher(text);

        while (matcher.find()) {
            final Integer smileyDrawable = EmojiParser.getInstance(RCSApp.getInstance()).mSmileyToRes
                    .get(matcher.group());
            if (smileyDrawable != null) {
                builder.setSpan(new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BOTTOM) {
                    @Override
                    public Drawable getDrawable() {
                        // The drawable is loaded each time the span asks for it and sized to a
                        // square 10 pixels larger than the text size; for example, a size of 42.0
                        // gives 52 by 52.
                        Drawable drawable = RCSApp
                                .getInstance().getResources()
                                .getDrawable(smileyDrawable);

                        drawable.setBounds(0, 0,
                                (int) textSize + 10, (int) textSize + 10);
                        return drawable;
                    }
                }, matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        //修改有人@我 显示颜色
        int start = text.toString().indexOf("[有人@我]");
        // Only the first occurrence of each marker is colored, since indexOf finds a single match.
        if (start >= 0) {
            AtContactSpan span = new AtContactSpan(null, "[有人@我]", Color.parseColor("#ff3e1e"));
            builder.setSpan(span, start, start + "[有人@我]".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        //修改@所有人 显示颜色
        start = text.toString().indexOf("[@所有人]");
        if (start >= 0) {
            AtContactSpan span = new AtContactSpan(null, "[@所有人]", Color.parseColor("#ff3e1e"));
            builder.setSpan(span, start, start + "[@所有人]".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
