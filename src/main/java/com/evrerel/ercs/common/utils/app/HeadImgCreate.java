/*
 * Shows avatars in ImageViews through Universal Image Loader: a single contact gets a network
 * picture with a letter tile or built-in drawable as placeholder, and a group gets a composite of
 * up to three member tiles built off the main thread and saved in the loader's disk cache. Both
 * entry points first clear the loader's memory and disk caches when the stored HEAD_IMG_BUILD
 * value is below RCSConfig.IMG_CACHE_CODE. Group composites are keyed by a per-group fileKey kept
 * in preferences. mViewKeyMap records which fileKey each view last asked for, and mAsyncTaskMap
 * with mAsyncTaskLoading queues composite tasks so one runs at a time, each finished task starting
 * the next. clearAvatarMultiBitmap drops a group's composite and key so the next request builds a
 * new one.
 */
package com.evrerel.ercs.common.utils.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.RCSConfig;
import com.evrerel.ercs.app.event.main.ConvChangeEvent;
import com.evrerel.ercs.common.utils.BitmapUtil;
import com.evrerel.ercs.common.utils.ColorGenerator;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.view.drawable.TextDrawable;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 头像工具类，负责显示文字头像、系统图片资源及从网络下载的图片
 */
public class HeadImgCreate {

    public static String TAG = "HeadImgCreate";

    /**
     * Pending and running composite tasks keyed by fileKey. An entry stays until its task's
     * onPostExecute, so a second task for the same key is never created, and the finished task can
     * pick the next one to run.
     */
    private static Map<String, AvatarGroupBitmap> mAsyncTaskMap = new HashMap<String, AvatarGroupBitmap>();

    /**
     * True from a task's onPreExecute until onPostExecute finds no task left; while it is set, new
     * tasks are only queued and get started later by the chain in onPostExecute.
     */
    private static boolean mAsyncTaskLoading = false;

    // Last group fileKey requested for each view, so a finished task only draws into a view that still wants it.
    private static Map<ImageView, String> mViewKeyMap = new WeakHashMap<ImageView, String>();

    /**
     * 获得字符串显示的头像
     *
     * @param ivAvatar 占位ImageView
     * @param name     名字，默认显示字符串头像
     */
    public static void getAvatarBitmap(final ImageView ivAvatar, String uid, long avatarUpdateTime, final String name) {
        // Plain variant: small picture, no listener, not a mail avatar.
        getAvatarBitmap(ivAvatar, uid, avatarUpdateTime, name, false, null, false);
    }

    public static void getAvatarBitmap(final ImageView ivAvatar, String uid, long avatarUpdateTime, final String name, boolean forMail) {
        getAvatarBitmap(ivAvatar, uid, avatarUpdateTime, name, false, null, forMail);
    }

    /**
     * Single avatar: picks one placeholder (a letter tile from the name, else a mail or generic
     * drawable) for loading, empty URI and failure, then hands ImageLoader a URI. When no URI
     * applies it displays "" so the placeholder shows. The listener is passed only on the branch
     * that builds a URL.
     */
    public static void getAvatarBitmap(final ImageView ivAvatar, String uid, long avatarUpdateTime, String name, boolean needBigHead, final ImageLoadingListener imageLoadingListener, boolean forMail) {
        // Detaches the view from any group key first, so a group composite still being built won't
        // overwrite this single avatar when it finishes.
        mViewKeyMap.remove(ivAvatar);
        // One-time cache reset: a stored value below the code clears both loader caches and writes
        // the code back, so later calls skip this block.
        int count = RCSApp.getInstance().getPreferences().getInt("HEAD_IMG_BUILD", 0);
        if (count < RCSConfig.IMG_CACHE_CODE) {
            MyLogger.getLogger(TAG).d("getAvatarBitmap RCSApp.getInstance().getPreferences().getInt(\"HEAD_IMG_BUILD\", 0) < RCSConfig.IMG_CACHE_CODE)");
            ImageLoader.getInstance().getMemoryCache().clear();
            ImageLoader.getInstance().getDiskCache().clear();
            RCSApp.getInstance().getPreferences().edit().putInt("HEAD_IMG_BUILD", RCSConfig.IMG_CACHE_CODE).commit();
        }

        // A uid with '@' and no update time is treated as a mail address. The name is ignored and
        // the mail drawable is used, and forMail also sends the code below to the empty-URI
        // branch, so only that drawable shows.
        if (uid != null && uid.contains("@") && avatarUpdateTime == 0) {
            name = "";
            forMail = true;
        }

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        if (!TextUtils.isEmpty(name)) {
            // The layout width may be 0 or negative, for example -2 for WRAP_CONTENT;
            // getAvatarTextDrawable then falls back to a 12dp font.
            TextDrawable textDrawable = getAvatarTextDrawable(name, ivAvatar.getLayoutParams().width, 0, false);
            optionsBuilder.showImageOnLoading(textDrawable).showImageForEmptyUri(textDrawable).showImageOnFail(textDrawable);
        } else {
            if (forMail) {
                optionsBuilder.showImageOnLoading(R.drawable.mail_avatar_s).showImageForEmptyUri(R.drawable.mail_avatar_s).showImageOnFail(R.drawable.mail_avatar_s);;
            } else {
                optionsBuilder.showImageOnLoading(R.drawable.public_avatar_s).showImageForEmptyUri(R.drawable.public_avatar_s).showImageOnFail(R.drawable.public_avatar_s);;
            }
        }

        DisplayImageOptions options = optionsBuilder
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        if (!TextUtils.isEmpty(uid) && !forMail) {
            // Values already starting with http: or drawable: are passed to ImageLoader as given.
            if (uid.startsWith("http:")||uid.startsWith("drawable:")) {
                ImageLoader.getInstance().displayImage(uid, ivAvatar, options);
            } else {
                // With no update time there is no server picture to ask for, so the empty URI
                // shows the placeholder.
                String url = avatarUpdateTime == 0 ? "" : HttpEqClient.Account.getUerHeadUrl(uid, avatarUpdateTime, needBigHead);
                ImageLoader.getInstance().displayImage(url, ivAvatar, options, imageLoadingListener);
            }
        } else {
            ImageLoader.getInstance().displayImage("", ivAvatar, options);
        }
    }

    /**
     * Builds a rectangular letter tile and needs a non-null name. The text is the first two
     * characters when they are found in TWO_CHARACTER, otherwise the last two, or the whole name
     * if it has two or fewer. For example, "ABCD" gives "AB" if listed, else "CD". The colour
     * comes from ColorGenerator for the full name.
     */
    private static TextDrawable getAvatarTextDrawable(String name, int width, int height, boolean needCompress) {
        String name2 = "";
        if (name.length() > 2) {
            name2 = name.substring(0, 2);
        } else {
            name2 = name;
        }

        String tmp;
        // indexOf searches the whole space-separated string, so a one-character name2 matches
        // whenever that character occurs anywhere in it; the result is the same name either way.
        if (TWO_CHARACTER.indexOf(name2) != -1) {
            tmp = name2;
        } else {
            if (name.length() > 2) {
                tmp = name.substring(name.length() - 2);
            } else {
                tmp = name;
            }
        }

        int fontSize;
        // The compressed tile, used inside group composites, gets about twice the font size: width
        // 100 gives 100/1.66 = 60 instead of 100/3.33 = 30. A width of 0 or less gives 12dp in
        // both cases.
        if (needCompress) {
            if (width > 0) {
                fontSize = (int) (width / 1.66);
            } else {
                fontSize = ThemeUtil.dpToPx(RCSApp.getInstance(), 12);
            }
        } else {
            if (width > 0) {
                fontSize = (int) (width / 3.33);
            } else {
                fontSize = ThemeUtil.dpToPx(RCSApp.getInstance(), 12);
            }
        }
        final int color = ColorGenerator.DEFAULT.getColor(name);
        TextDrawable.IShapeBuilder builder;
        // Only the compressed tile gets an explicit width and height, matching the bitmap size
        // requested by getAvatarBitmapSync.
        if (needCompress) {
            builder = TextDrawable.builder().beginConfig()
                    .textColor(Color.WHITE).fontSize(fontSize).height(height).width(width).endConfig();
        } else {
            builder = TextDrawable.builder().beginConfig()
                    .textColor(Color.WHITE).fontSize(fontSize).endConfig();
        }
        return builder.buildRect(tmp, color);
    }


    /**
     * Member data for one tile of a group composite. doInBackground also uses blank instances (""
     * name and uid, time 0) to pad a group to three tiles, and it overwrites an empty name with
     * "".
     */
    public static class ImgInfo {
        public String uid;
        public String name;
        public long avatarUpdateTime;

        public ImgInfo(String name, String uid, long avatarUpdateTime) {
            this.uid = uid;
            this.name = name;
            this.avatarUpdateTime = avatarUpdateTime;
        }
    }

    /**
     * Shared group options. The group drawable stands in while loading, for an empty URI and on
     * failure, so displaying "" shows it.
     */
    private static final DisplayImageOptions GROUP_MESSAGE_OPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.public_avatar_s_group)
            .showImageForEmptyUri(R.drawable.public_avatar_s_group)
            .showImageOnFail(R.drawable.public_avatar_s_group)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .considerExifParams(true)
            .cacheInMemory(true).cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Mail counterpart of GROUP_MESSAGE_OPTIONS, chosen when forMail is set.
     */
    private static final DisplayImageOptions GROUP_MAIL_OPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.mail_avatar_s_group)
            .showImageForEmptyUri(R.drawable.mail_avatar_s_group)
            .showImageOnFail(R.drawable.mail_avatar_s_group)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .considerExifParams(true)
            .cacheInMemory(true).cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * For a view about to show a picture set without this class, so that a pending group
     * composite no longer lands in it.
     */
    public static void cancelAvatarMultiBitmap(ImageView ivAvatar) {
        mViewKeyMap.remove(ivAvatar);
    }

    /**
     * Non-mail group variant.
     */
    public static void getAvatarMultiBitmap(final ImageView ivAvatar, final String groupId, final String groupMembers) {
        getAvatarMultiBitmap(ivAvatar, groupId, groupMembers, false);
    }

    /**
     * Group avatar: empty members show the group drawable. Otherwise it reuses the composite
     * cached under the group's fileKey, or it shows the drawable and queues a task to build the
     * composite.
     */
    public static void getAvatarMultiBitmap(final ImageView ivAvatar, final String groupId, final String groupMembers, boolean forMail) {
        MyLogger.getLogger(TAG).d("getAvatarMultiBitmap groupIde:" + groupId + ",groupMembers:" + groupMembers);
        // Removed before the members check and put back only on the members branch, so an
        // empty-member call also detaches the view from any pending composite.
        mViewKeyMap.remove(ivAvatar);
        int count = RCSApp.getInstance().getPreferences().getInt("HEAD_IMG_BUILD", 0);
        if (count < RCSConfig.IMG_CACHE_CODE) {
            MyLogger.getLogger(TAG).d("getAvatarMultiBitmap RCSApp.getInstance().getPreferences().getInt(\"HEAD_IMG_BUILD\", 0):" + RCSApp.getInstance().getPreferences().getInt("HEAD_IMG_BUILD", 0)
                    + ",RCSConfig.IMG_CACHE_CODE:3");
            ImageLoader.getInstance().getMemoryCache().clear();
            ImageLoader.getInstance().getDiskCache().clear();
            RCSApp.getInstance().getPreferences().edit().putInt("HEAD_IMG_BUILD", RCSConfig.IMG_CACHE_CODE).commit();
        }
        if (TextUtils.isEmpty(groupMembers)) {
            MyLogger.getLogger(TAG).d("getAvatarMultiBitmap TextUtils.isEmpty(groupMembers)");
            ImageLoader.getInstance().displayImage("", ivAvatar, forMail ? GROUP_MAIL_OPTIONS : GROUP_MESSAGE_OPTIONS);
        } else {
            // The fileKey is groupId plus the creation time in milliseconds, such as
            // "g1_<millis>", stored under "MultiImage_" + groupId. It stays fixed until
            // clearAvatarMultiBitmap removes it, so a rebuilt composite gets a fresh key and never
            // reuses an old cache entry.
            String fileKey = RCSApp.getInstance().getPreferences().getString("MultiImage_" + groupId, null);
            MyLogger.getLogger(TAG).d("getAvatarMultiBitmap fileKey：" + fileKey);
            if (fileKey == null) {
                fileKey = groupId + "_" + System.currentTimeMillis();
                RCSApp.getInstance().getPreferences().edit().putString("MultiImage_" + groupId, fileKey).commit();
            }
            // Recorded before any early return so onPostExecute can tell whether this view still
            // wants this key.
            mViewKeyMap.put(ivAvatar, fileKey);
            File file = ImageLoader.getInstance().getDiskCache().get(fileKey);
            if (file != null && file.exists()) {
                MyLogger.getLogger(TAG).d("getAvatarMultiBitmap file exists, " + file.getAbsolutePath());
                ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), ivAvatar, forMail ? GROUP_MAIL_OPTIONS : GROUP_MESSAGE_OPTIONS);
            } else {
                MyLogger.getLogger(TAG).d("getAvatarMultiBitmap file == null || !file.exists()");
                List<ImgInfo> ImgInfoList = MsgUtils.getImgInfoByMembersIgnoreSelf(groupMembers);
                // The placeholder shows at once while the composite is built.
                ImageLoader.getInstance().displayImage("", ivAvatar, forMail ? GROUP_MAIL_OPTIONS : GROUP_MESSAGE_OPTIONS);
                if (null == ImgInfoList || ImgInfoList.size() == 0) {
                    MyLogger.getLogger(TAG).d("getAvatarMultiBitmap null == ImgInfoList || ImgInfoList.size() == 0");
                    return;
                }
                // A task for this key is already queued or running. It keeps the view it was
                // created with, so only that view gets the result; this view keeps the placeholder
                // until it is displayed again.
                if (mAsyncTaskMap.containsKey(fileKey)) {
                    return;
                }
                MyLogger.getLogger(TAG).d("getAvatarMultiBitmap !mAsyncTaskMap.containsKey(fileKey)");
                AvatarGroupBitmap avatarGroupBitmap = new AvatarGroupBitmap(ivAvatar, fileKey, ImgInfoList, forMail);
                mAsyncTaskMap.put(fileKey, avatarGroupBitmap);
                // While another task runs, the new one waits in mAsyncTaskMap and is started from
                // the running task's onPostExecute.
                if (!mAsyncTaskLoading)
                    avatarGroupBitmap.execute();
            }
        }
    }

    /**
     * Builds one group composite in the background and saves it to the disk cache under fileKey.
     * The String result is unused; success is judged by whether the cached file exists.
     */
    private static class AvatarGroupBitmap extends AsyncTask<String, Integer, String> {

        private ImageView avatarView;
        private String fileKey;
        private List<ImgInfo> ImgInfoList;
        private boolean forMail = false;

        private AvatarGroupBitmap(ImageView avatarView, String fileKey, List<ImgInfo> ImgInfoList, boolean forMail) {
            this.avatarView = avatarView;
            this.fileKey = fileKey;
            this.ImgInfoList = ImgInfoList;
            this.forMail = forMail;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground and marks the queue as busy.
            mAsyncTaskLoading = true;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The cover drawable sets the composite size: its bitmap width W is the side of
                // the square result, and it is drawn last, over the tiles.
                Bitmap bgBitmap = BitmapUtil.drawableToBitmap(RCSApp.getInstance().getResources().getDrawable(R.drawable.profile_picture_cover));
                ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
                int rectSmallWidth = 0;
                MyLogger.getLogger().d("getAvatarMultiBitmap AvatarGroupBitmap doInbackGround imginfosize:"+ImgInfoList.size());
                // 不足三人时用空白信息补足
                if (ImgInfoList.size() == 1) {
                    // One member keeps the large left tile, and two blanks fill the right column:
                    // [m1, blank, blank]. This changes the list passed in.
                    ImgInfoList.add(new ImgInfo("", "", 0));
                    ImgInfoList.add(new ImgInfo("", "", 0));
                }
                if (ImgInfoList.size() == 2) {
                    // With two members the blank goes first, so it takes the large tile and the
                    // members take the right column: [blank, m1, m2].
                    ImgInfoList.add(0, new ImgInfo("", "", 0));
                }
                rectSmallWidth = bgBitmap.getWidth();
                for (ImgInfo info : ImgInfoList) {
                    // The first tile is W square and the later ones W/2, for example 200, 100,
                    // 100. The loop stops once three tiles exist, so extra members are ignored.
                    if (bitmapList.size() == 1) {
                        rectSmallWidth = bgBitmap.getWidth() / 2;
                    }
                    if (bitmapList.size() == 3) {
                        break;
                    }
                    // An empty or null name becomes "" in the ImgInfo itself. A tile shows only
                    // the last character, so "ABC" gives "C".
                    if (TextUtils.isEmpty(info.name)) {
                        info.name = "";
                    }
                    String name = "";
                    if (info.name.length() > 1) {
                        name = info.name.substring(info.name.length() - 1);
                    } else {
                        name = info.name;
                    }
                    MyLogger.getLogger().d("getAvatarMultiBitmap: do In backGround: uid:" + info.uid + ",avatarUpdateTime:" + info.avatarUpdateTime + ",name:" + info.name);
                    Bitmap bitmap = null;
                    // A URL is built only when the member has a uid and a non-zero update time.
                    // Otherwise "" makes getAvatarBitmapSync use the letter tile or the default
                    // drawable.
                    if (!TextUtils.isEmpty(info.uid) && info.avatarUpdateTime != 0) {
                        bitmap = getAvatarBitmapSync(HttpEqClient.Account.getUerHeadUrl(info.uid, info.avatarUpdateTime, false), name, rectSmallWidth, rectSmallWidth, forMail);
                    } else {
                        bitmap = getAvatarBitmapSync("", name, rectSmallWidth, rectSmallWidth, forMail);
                    }
                    bitmapList.add(bitmap);
                }
                int rectBigWidth = 0;
                rectBigWidth = bgBitmap.getWidth();
                // ARGB_8888 keeps transparency for the cover and rounding steps that follow.
                Bitmap tempBitmap = Bitmap.createBitmap(rectBigWidth, rectBigWidth, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(tempBitmap);
                // With W=200, tile 1 (200 wide) spans x=-50 to 150, so its middle shows on the
                // left. Tiles 2 and 3 sit at (100,0) and (100,100) and cover the right half,
                // including the last 50 pixels of tile 1.
                cv.drawBitmap(bitmapList.get(0), rectBigWidth * -1 / 4, 0, null);
                cv.drawBitmap(bitmapList.get(1), rectBigWidth / 2, 0, null);
                cv.drawBitmap(bitmapList.get(2), rectBigWidth / 2, rectBigWidth / 2, null);
                cv.drawBitmap(bgBitmap, 0, 0, null);
                cv.save(Canvas.ALL_SAVE_FLAG);
                cv.restore();
                // The covered square goes through BitmapUtil.toRoundBitmap before it is saved.
                tempBitmap = BitmapUtil.toRoundBitmap(tempBitmap);
                // Saved under fileKey, the same key that getAvatarMultiBitmap and onPostExecute
                // look up.
                ImageLoader.getInstance().getDiskCache().save(fileKey, tempBitmap);
            } catch (OutOfMemoryError e) {
            } catch (IOException e) {
            }
            // Nothing is returned. If the steps above throw one of the caught errors, no file is
            // saved, and onPostExecute shows the placeholder.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Removed first so the size check below counts only tasks still waiting.
            mAsyncTaskMap.remove(fileKey);
            File file = ImageLoader.getInstance().getDiskCache().get(fileKey);
            // The view draws the result only if its latest group request was for this key. A later
            // getAvatarBitmap call, a cancelAvatarMultiBitmap call or a request for another group
            // changes or removes its entry.
            if (!fileKey.equals(mViewKeyMap.get(avatarView))) {
                MyLogger.getLogger(TAG).d("getAvatarMultiBitmap onPostExecute view now shows another avatar");
            } else if (file != null && file.exists()) {
                MyLogger.getLogger(TAG).d("getAvatarMultiBitmap onPostExecute file exists, " + file.getAbsolutePath());
                ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), avatarView, forMail ? GROUP_MAIL_OPTIONS : GROUP_MESSAGE_OPTIONS);
            } else {
                MyLogger.getLogger(TAG).d("getAvatarMultiBitmap onPostExecute file not exists");
                ImageLoader.getInstance().displayImage("", avatarView, forMail ? GROUP_MAIL_OPTIONS : GROUP_MESSAGE_OPTIONS);
            }
            if (mAsyncTaskMap.size() == 0) {
                mAsyncTaskLoading = false;
            } else {
                // Starts one of the waiting tasks in HashMap order, not request order.
                // mAsyncTaskLoading stays true, so new requests keep queuing.
                mAsyncTaskMap.values().iterator().next().execute();
            }

        }
    }


    public static void clearAvatarMultiBitmap(String groupId) {
        String fileKey = RCSApp.getInstance().getPreferences().getString("MultiImage_" + groupId, null);
        MyLogger.getLogger(TAG).d("----clearAvatarMultiBitmap fileKey:" + fileKey + ", groupId:" + groupId);
        if (!TextUtils.isEmpty(fileKey)) {
            File file = ImageLoader.getInstance().getDiskCache().get(fileKey);
            if (file != null && file.exists()) {
                file.delete();
                File cacheFile = ImageLoader.getInstance().getDiskCache().get("file://" + file.getAbsolutePath());
                if (cacheFile != null && cacheFile.exists()) {
                    cacheFile.delete();
                }
                ImageLoader.getInstance().getMemoryCache().remove("file://" + file.getAbsolutePath());
                ImageLoader.getInstance().getDiskCache().remove("file://" + file.getAbsolutePath());
            }
            ImageLoader.getInstance().getMemoryCache().remove(fileKey);
            ImageLoader.getInstance().getDiskCache().remove(fileKey);
            RCSApp.getInstance().getPreferences().edit().remove("MultiImage_" + groupId).commit();
            EventBus.getDefault().post(new ConvChangeEvent(ConvChangeEvent.TYPE_UPDATE));
        }
    }


    //耗时，需避免在主线程中使用。
    private static Bitmap getAvatarBitmapSync(String url, String name, int rectWidth, int rectHeight, boolean forMail) {
        // Slow and meant for background threads. Returns a rectWidth by rectHeight bitmap: the
        // URL's image cropped by ThumbnailUtils.extractThumbnail when it loads, otherwise the
        // letter tile. When both URL and name are empty it returns the mail or generic drawable
        // cropped to size.
        MyLogger.getLogger().d("HeadImgCreate getAvatarBitmapSync :url:" + url + ",name:" + name + ",width:" + rectWidth + ",height:" + rectHeight);
        Bitmap tempBitmap;
        if (!TextUtils.isEmpty(url) || !TextUtils.isEmpty(name)) {
            // Built before loading so both fallbacks can use it; needCompress fixes its size to
            // the tile.
            TextDrawable textDrawable = getAvatarTextDrawable(name, rectWidth, rectHeight, true);
            try {
                // An empty URL with a non-empty name still reaches loadImageSync; a null result or
                // any exception falls back to the letter tile.
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url);
                if (bitmap != null) {
                    tempBitmap = ThumbnailUtils.extractThumbnail(bitmap, rectWidth, rectHeight);
                } else {
                    tempBitmap = BitmapUtil.drawableToBitmap(textDrawable);
                }
            } catch (Exception e) {
                tempBitmap = BitmapUtil.drawableToBitmap(textDrawable);
            }
        } else {
            Bitmap defaultBitmap;
            if (forMail) {
                defaultBitmap = BitmapUtil.drawableToBitmap(RCSApp.getInstance().getResources().getDrawable(R.drawable.mail_avatar_s));
            } else {
                defaultBitmap = BitmapUtil.drawableToBitmap(RCSApp.getInstance().getResources().getDrawable(R.drawable.public_avatar_s));
            }
            // Blank padding members from doInBackground end up here.
            tempBitmap = ThumbnailUtils.extractThumbnail(defaultBitmap, rectWidth, rectHeight);
        }
        return tempBitmap;
    }

    /**
     * Space-separated two-character entries; getAvatarTextDrawable shows a name's first two
     * characters when they occur here.
     */
    private static final String TWO_CHARACTER = "\u5b89\u9675 \u5b89\u5e73 \u5b89\u671f \u5b89\u9633 \u767d\u9a6c \u767e\u91cc \u67cf\u4faf \u9c8d\u4fce \u5317\u5bab \u5317\u90ed \u5317\u95e8 \u5317\u5c71 \u5317\u5510 \u5954\u6c34 \u903c\u9633 \u5bbe\u725f \u8584\u595a \u8584\u91ce \u66f9\u725f \u66f9\u4e18 \u5e38\u6d9b \u957f\u9c7c \u8f66\u975e \u6210\u529f \u6210\u9633 \u4e58\u9a6c \u53f1\u5362 \u4e11\u95e8 \u6a17\u91cc \u7a7f\u5c01 \u6df3\u5b50 \u7b54\u7984 \u8fbe\u52c3 \u8fbe\u6b65 \u8fbe\u595a \u6de1\u53f0 \u9093\u9675 \u7b2c\u4e94 \u5730\u8fde \u5730\u4f26 \u4e1c\u65b9 \u4e1c\u91cc \u4e1c\u5357 \u4e1c\u5bab \u4e1c\u95e8 \u4e1c\u4e61 \u4e1c\u4e39 \u4e1c\u90ed \u4e1c\u9675 \u4e1c\u5173 \u4e1c\u95fe \u4e1c\u9633 \u4e1c\u91ce \u4e1c\u83b1 \u8c46\u5362 \u6597\u4e8e \u90fd\u5c09 \u72ec\u5b64 \u7aef\u6728 \u6bb5\u5e72 \u591a\u5b50 \u5c14\u6731 \u65b9\u96f7 \u4e30\u5c06 \u5c01\u4eba \u5c01\u7236 \u592b\u8499 \u592b\u9980 \u6d6e\u4e18 \u5085\u4f59 \u5e72\u5df2 \u9ad8\u8f66 \u9ad8\u9675 \u9ad8\u5802 \u9ad8\u9633 \u9ad8\u8f9b \u768b\u843d \u54e5\u8212 \u76d6\u697c \u5e9a\u6851 \u6897\u9633 \u5bab\u5b59 \u516c\u7f8a \u516c\u826f \u516c\u5b59 \u516c\u7f54 \u516c\u897f \u516c\u51b6 \u516c\u655b \u516c\u6881 \u516c\u8f93 \u516c\u4e0a \u516c\u5c71 \u516c\u6237 \u516c\u7389 \u516c\u4eea \u516c\u4ef2 \u516c\u575a \u516c\u4f2f \u516c\u7956 \u516c\u4e58 \u516c\u6670 \u516c\u65cf \u59d1\u5e03 \u53e4\u53e3 \u53e4\u9f99 \u53e4\u5b59 \u8c37\u6881 \u8c37\u6d51 \u74dc\u7530 \u5173\u9f99 \u9c91\u9633 \u5f52\u6d77 \u51fd\u6cbb \u97e9\u9980 \u7f55\u4e95 \u6d69\u751f \u6d69\u661f \u7ea5\u9aa8 \u7ea5\u595a \u7ea5\u4e8e \u8d3a\u62e8 \u8d3a\u5170 \u8d3a\u697c \u8d6b\u8fde \u9ed1\u9f7f \u9ed1\u80b1 \u4faf\u5188 \u547c\u5ef6 \u58f6\u4e18 \u547c\u884d \u659b\u5f8b \u80e1\u975e \u80e1\u6bcd \u80e1\u6bcb \u7687\u752b \u7687\u7236 \u4e0c\u5b98 \u5409\u767d \u5373\u58a8 \u5b63\u74dc \u5b63\u8fde \u5b63\u5b59 \u8304\u4f17 \u848b\u4e18 \u91d1\u9f7f \u664b\u695a \u4eac\u57ce \u6cfe\u9633 \u4e5d\u767e \u4e5d\u65b9 \u7762\u9e20 \u6cae\u6e20 \u5de8\u6bcd \u52d8\u963b \u6e34\u4faf \u6e34\u5355 \u53ef\u6c57 \u7a7a\u6850 \u7a7a\u76f8 \u6606\u543e \u8001\u9633 \u4e50\u7f8a \u8354\u83f2 \u680e\u9633 \u6881\u4e18 \u6881\u7531 \u6881\u9980 \u6881\u57a3 \u9675\u9633 \u4f36\u821f \u51b7\u6ca6 \u4ee4\u72d0 \u5218\u738b \u67f3\u4e0b \u9f99\u4e18 \u5362\u5983 \u5362\u84b2 \u9c81\u6b65 \u9646\u8d39 \u89d2\u91cc \u95fe\u4e18 \u9a6c\u77e2 \u9ea6\u4e18 \u8305\u5937 \u5f25\u725f \u5bc6\u9769 \u5bc6\u8305 \u58a8\u5937 \u58a8\u53f0 \u4e07\u4fca \u660c\u987f \u6155\u5bb9 \u6728\u95e8 \u6728\u6613 \u5357\u5bab \u5357\u90ed \u5357\u95e8 \u5357\u8363 \u6b27\u4faf \u6b27\u9633 \u9004\u95e8 \u76c6\u6210 \u5f6d\u7956 \u5e73\u9675 \u5e73\u5b81 \u7834\u4e11 \u4ec6\u56fa \u6fee\u9633 \u6f06\u96d5 \u5947\u4ecb \u7da6\u6bcd \u7da6\u6bcb \u7da6\u8fde \u7941\u8fde \u4e5e\u4f0f \u7eee\u91cc \u5343\u4ee3 \u5343\u4e58 \u52e4\u5bbf \u9752\u9633 \u4e18\u4e3d \u4e18\u9675 \u5c48\u4faf \u5c48\u7a81 \u5c48\u7537 \u5c48\u5362 \u5c48\u540c \u5c48\u95e8 \u5c48\u5f15 \u58e4\u56db \u6270\u9f99 \u5bb9\u6210 \u6c5d\u5ae3 \u8428\u5b64 \u4e09\u996d \u4e09\u95fe \u4e09\u5dde \u6851\u4e18 \u5546\u77bf \u4e0a\u5b98 \u5c1a\u65b9 \u5c11\u5e08 \u5c11\u65bd \u5c11\u5ba4 \u5c11\u53d4 \u5c11\u6b63 \u793e\u5357 \u793e\u5317 \u7533\u5c60 \u7533\u5f92 \u6c88\u72b9 \u80dc\u5c60 \u77f3\u4f5c \u77f3\u725b \u4f8d\u5176 \u58eb\u5b63 \u58eb\u5f31 \u58eb\u5b59 \u58eb\u8d1e \u53d4\u5b59 \u53d4\u5148 \u53d4\u4fc3 \u6c34\u4e18 \u53f8\u57ce \u53f8\u7a7a \u53f8\u5bc7 \u53f8\u9e3f \u53f8\u9a6c \u53f8\u5f92 \u53f8\u58eb \u4f3c\u548c \u7d20\u548c\u5919\u6c99 \u5b59\u9633 \u7d22\u9633 \u7d22\u5362 \u6c93\u5362 \u592a\u53f2 \u592a\u53d4 \u592a\u9633 \u6fb9\u53f0 \u5510\u5c71 \u5802\u6eaa \u9676\u4e18 \u540c\u8e44 \u7edf\u595a \u79c3\u53d1 \u6d82\u94a6 \u5410\u706b \u5410\u8d3a \u5410\u4e07 \u5410\u7f57 \u5410\u95e8 \u5410\u96be \u5410\u7f36 \u5410\u6d51 \u5410\u595a \u5410\u548c \u5c6f\u6d51 \u8131\u8131 \u62d3\u62e8 \u5b8c\u989c \u738b\u5b59 \u738b\u5b98 \u738b\u4eba \u5fae\u751f \u5c3e\u52fa \u6e29\u5b64 \u6e29\u7a3d \u95fb\u4eba \u5c4b\u6237 \u5deb\u9a6c \u543e\u4e18 \u65e0\u5eb8 \u65e0\u94a9 \u4e94\u9e7f \u606f\u592b \u897f\u9675 \u897f\u4e5e \u897f\u94a5 \u897f\u4e61 \u897f\u95e8 \u897f\u5468 \u897f\u90ed \u897f\u65b9 \u897f\u91ce \u897f\u5bab \u620f\u9633 \u7455\u5415 \u971e\u9732 \u590f\u4faf \u9c9c\u865e \u9c9c\u4e8e \u9c9c\u9633 \u54b8\u4e18 \u76f8\u91cc \u89e3\u6787 \u8c22\u4e18 \u65b0\u57a3 \u8f9b\u57a3 \u4fe1\u90fd \u4fe1\u5e73 \u4fee\u9c7c \u5f90\u543e \u5ba3\u4e8e \u8f69\u8f95 \u8f69\u4e18 \u960f\u6c0f \u5ef6\u9675 \u7f54\u6cd5 \u94c5\u9675 \u7f8a\u89d2 \u8036\u5f8b \u53f6\u9633 \u4f0a\u7941 \u4f0a\u8006 \u7317\u5362 \u4e49\u6e20 \u9091\u7531 \u56e0\u5b59 \u94f6\u9f7f \u5c39\u6587 \u96cd\u95e8 \u6e38\u6c34 \u7531\u543e \u53f3\u5e08 \u5ba5\u8fde \u65bc\u9675 \u865e\u4e18 \u76c2\u4e18 \u5b87\u6587 \u5c09\u8fdf \u4e50\u7f8a \u4e50\u6b63 \u8fd0\u5944 \u8fd0\u671f \u5bb0\u7236 \u8f97\u8fdf \u6e5b\u5362 \u7ae0\u4ec7 \u4ec9\u7763 \u957f\u5b59 \u957f\u513f \u771f\u9102 \u6b63\u4ee4 \u6267\u5934 \u4e2d\u592e \u4e2d\u957f \u4e2d\u884c \u4e2d\u91ce \u4e2d\u82f1 \u4e2d\u6881 \u4e2d\u5792 \u949f\u79bb \u949f\u543e \u7ec8\u9ece \u7ec8\u8475 \u4ef2\u5b59 \u4ef2\u957f \u5468\u9633 \u5468\u6c0f \u5468\u751f \u6731\u9633 \u8bf8\u845b \u4e3b\u7236 \u989b\u5b59 \u989b\u987c \u8a3e\u8fb1 \u6dc4\u4e18 \u5b50\u8a00 \u5b50\u4eba \u5b50\u670d \u5b50\u5bb6 \u5b50\u6851 \u5b50\u53d4 \u5b50\u8f66 \u5b50\u9633 \u5b97\u4f2f \u5b97\u6b63 \u5b97\u653f \u5c0a\u5362 \u6628\u548c \u5de6\u4eba \u5de6\u4e18 \u5de6\u5e08 \u5de6\u884c \u5218\u6587 \u989d\u5c14 \u8fbe\u529b \u8521\u65af \u6d69\u8d4f \u659b\u65af \u5939\u8c37 \u63ed\u9633 ";
}
