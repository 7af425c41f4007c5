/*
 * Static helpers used across the SDK: setting up the XMPP connection and message listeners,
 * checking user input, converting between plain user names and JIDs, and reading device, network
 * and file details. The JID helpers build and take apart the form name#appKey@service and read
 * CMChatConfig.appKey and the service names on each call, so those values must be set first. The
 * name#appKey@service builders (getJidFromUserName, getStringWithAppkey, getJidWithServiceName)
 * and the strippers (getStringWithoutAppkey, getUserNameFromUserId, getAddressFromString) reverse
 * one another for plain names. The only state held here is a few public static fields; every
 * method is stateless.
 */
package com.selrilin.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.Register;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.manager.CMIMHelper;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;
import org.jivesoftware.smack.XMPPConnection;

/**
 * SDK的常用工具文件类
 */
public class SdkUtils {

    public static final MyLogger sLogger = MyLogger.getLogger("SdkUtils");

    private static final String TAG = "SdkUtils";


    public static final String MTC_DATA_DIRECTORY = "mtc_data_directory";
    public static final String MTC_DATA_DIRECTORY_KEY = "mtc_data_directory_key";
    public static final String MTC_DATA_DIRECTORY_EXTERNAL = "external";
    public static final String MTC_DATA_DIRECTORY_DATA = "data";

    /**
     * Starts as an empty string while myPhone starts as null, so callers checking these must
     * handle both forms.
     */
    public static String myJid = "";
    public static String myPhone;

    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000l;


    /**
     * 增加消息监听器
     *
     * @param contactlistener         联系人监听
     * @param messageReceivedListener 消息监听
     * @throws NullPointerException 当初始化IM服务参数有空参数
     */
    public static void addListeners(CMContactListener contactlistener, CMChatListener.CMMessageReceivedCallBack messageReceivedListener) throws NullPointerException {

        // When no connection exists yet, the IM host must be configured or the method fails before
        // any listener is registered.
        XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        if (conn == null) {

            // An empty host is reported as a NullPointerException, as the method's throws clause
            // states.
            if (TextUtils.isEmpty(CMChatConfig.ServerConfig.getIM_HOST())) {
                throw new NullPointerException("调用消息监听接口异常");
            }

            //初始化IM服务
            XMPPConnectionManager.getInstance().init(CMChatConfig.ServerConfig.getIM_HOST(),
                    CMChatConfig.ServerConfig.getImPort());
            //连接并登陆IM服务
            XMPPConnectionManager.getInstance().getConnection();

        }

        // Each listener is optional and registered on its own, so passing null for one leaves the
        // other side's current listener untouched.
        if (messageReceivedListener != null) {
            CMIMHelper.getCmMessageManager().addMessageListener(messageReceivedListener);
        }

        if (contactlistener != null) {
            CMIMHelper.getCmContactManager().setContactListener(contactlistener);
        }

        // The flag is set even when both listeners were null.
        XMPPConnectionManager.getInstance().setListenerAdded(true);

        //非和通信平台接口登录，发送在线包
        if (!CMChatConfig.useCMCCLogin) {
            // The online packet is sent only after the listeners are in place.
            XMPPConnectionManager.getInstance().sendOnlinePacket();
        }

    }

    public static String getDataDir(Context context) {
        String dataDir;
        // External storage is used only when its state is exactly MEDIA_MOUNTED; a read-only mount
        // or any other state falls back to the app's private files directory.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            dataDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            dataDir = context.getFilesDir().getAbsolutePath();
        }
        return dataDir;
    }


    /**
     * 设置是否全屏
     *
     * @param activity
     * @param fullScrean
     */
    public static void setActivityFullScreen(Activity activity, boolean fullScrean) {
        final Window win = activity.getWindow();
        final WindowManager.LayoutParams winParams = win.getAttributes();
        if (fullScrean) {
            // OR-ing sets the fullscreen bit and AND-ing with its complement clears it, leaving
            // all other window flags as they were; setAttributes writes the changed parameters
            // back to the window.
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            win.setAttributes(winParams);
        } else {
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            win.setAttributes(winParams);
        }
    }

    /**
     * 判断当前应用程序处于前台、后台状态
     *
     * @param context
     * @return
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        // The system can return null here, which is read as "not in the foreground".
        if (appProcesses == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process whose name equals the package name counts, so a secondary process
            // such as "pkg:remote" never makes this true.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    public static <T> List<T> listUnique(List<T> list) {
        if (list == null) {
            return list;
        }
        // LinkedHashSet drops later duplicates and keeps first-seen order, e.g. [a, b, a, c]
        // becomes [a, b, c]; a new list is returned and a null input is passed back as null.
        return new ArrayList<>(new LinkedHashSet<>(list));
    }


    /**
     * Get IP address from first non-localhost interface
     *
     * @param useIPv4 true=return ipv4, false=return ipv6
     * @return address or empty string
     */
    public static String getIPAddress(boolean useIPv4) {
        String ip;
        try {
            // Interfaces and addresses are checked in the order the system lists them, and the
            // first non-loopback match of the wanted family is returned.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Addresses are upper-cased with the default locale, so IPv6 hex digits
                        // come back as capitals.
                        String sAddr = addr.getHostAddress().toUpperCase(Locale.getDefault());
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // An IPv6 address such as "FE80::1%WLAN0" is returned as
                                // "FE80::1".
                                ip = delim < 0 ? sAddr : sAddr.substring(0, delim);
                                return ip;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no address of the wanted family exists or when enumeration throws.
        ip = "";
        return ip;
    }

    /**
     * 获取没有APPKEY的字符串,去掉从#号开始以及后面的字符串
     *
     * @param fromUserAddress 是否含有xmpp传来的新用户名
     * @return 截取后的字符串
     */
    public static String getStringWithoutAppkey(String fromUserAddress) {
        // Only the first '#' matters: "alice#123456ab" becomes "alice", and a string without '#'
        // or a null is returned unchanged.
        if (fromUserAddress != null && fromUserAddress.contains("#")) {
            int tempLen = fromUserAddress.indexOf('#');
            fromUserAddress = fromUserAddress.substring(0, tempLen);
        }
        return fromUserAddress;
    }

    /**
     * 检测用户名联系人数组是否合法
     *
     * @param mList
     * @return
     */
    public static boolean checkUserNameList(List<String> mList) {
        // A null list is rejected, an empty list passes, and one invalid name rejects the whole
        // list.
        if (mList != null) {
            for (String mStr : mList) {
                if (!checkUserName(mStr)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检测验证码是否合法 只能是数字，且是4位
     *
     * @param code
     * @return
     */
    public static boolean checkVerificationCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }

        // matches() must cover the whole string, so only exactly four ASCII digits pass, e.g.
        // "0427" but not "427" or "04271".
        return code.matches("[0-9]{4}$");
    }

    /**
     * 检测用户名是否合法 只能是数字。英文。下划线
     *
     * @param userName
     * @return
     */
    public static boolean checkUserName(String userName) {
        if (userName == null) {
            return false;
        }

        // Accepts 1 to 50 ASCII letters, digits or underscores; an empty string fails the {1,50}
        // bound.
        return userName.matches("[0-9A-Za-z_]{1,50}$");
    }

    public static boolean checkNickName(String nickName) {
        // Length is counted in UTF-16 units, so a 50-character limit can be reached with fewer
        // visible characters when surrogate pairs are present.
        if (TextUtils.isEmpty(nickName) || nickName.length() == 0 || nickName.length() > 50) {
            return false;
        } else {
            return true;
        }
    }


    public static boolean checkAppKey(String appkey) {
        // The key is trimmed and must be exactly six digits followed by two ASCII letters, e.g.
        // "123456ab"; the argument must not be null.
        return appkey.trim().matches("^\\d{6}[a-zA-Z]{2}$");
    }


    /**
     * 校验密码格式
     *
     * @param passWord
     * @return boolean
     */
    public static boolean checkPassWord(String passWord) {
        if (TextUtils.isEmpty(passWord)) {
            return false;
        }

        // Passwords must be 6 to 32 characters, each an ASCII letter, a digit or one of the
        // symbols accepted by isValidSign; a space or any non-ASCII character rejects the
        // password.
        if (passWord.length() < 6 || passWord.length() > 32) {
            return false;
        }
        try {
            for (char c : passWord.toCharArray()) {
                if (!
                        ((c >= 'a' && c <= 'z')
                                || (c >= 'A' && c <= 'Z')
                                || (c >= '0' && c <= '9')
                                || isValidSign(c)
                        )
                        ) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * 校验密码格式
     *
     * @param passWord
     * @param check    是否判断密码长度
     * @return boolean
     */
    public static boolean checkPassWord(String passWord, boolean check) {
        if (TextUtils.isEmpty(passWord)) {
            return false;
        }
        // With check false only the character rules apply, so a one-character password such as "a"
        // passes.
        if (check) {
            if (passWord.length() < 6 || passWord.length() > 32) {
                return false;
            }
        }
        try {
            for (char c : passWord.toCharArray()) {
                if (!
                        ((c >= 'a' && c <= 'z')
                                || (c >= 'A' && c <= 'Z')
                                || (c >= '0' && c <= '9')
                                || isValidSign(c)
                        )
                        ) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
        }

        return true;
    }

    public static String checkGroupId(String groupId) {
        // Null or empty input and whitespace-only input get different messages; a valid id is
        // returned untrimmed.
        if (groupId == null || groupId.isEmpty()) {
            throw new IllegalArgumentException("请先输入群ID");
        }
        if (groupId.trim().isEmpty()) {
            throw new IllegalArgumentException("群ID不能全为空");
        }
        return groupId;
    }


    public static String checkGroupName(String groupName) {
        // A missing name is reported as a NullPointerException, while an overlong one is an
        // IllegalArgumentException, so callers catching one type will not see the other.
        if (groupName == null || groupName.isEmpty()) {
            throw new NullPointerException("请先输入群名称");
        }

        if (groupName != null && groupName.length() > 50) {
            throw new IllegalArgumentException("群名称过长，不能超过50个字");
        }

        return groupName;
    }


    /**
     * 使用手机注册，检查注册信息的合法性
     *
     * @param registerInfo
     * @param listener
     */
    public static void checkRegisterDataWithPhone(HashMap<String, String> registerInfo, CMChatListener.OnCMListener listener) {
        // Without a listener there is nowhere to report a result, so the method returns without
        // checking anything.
        if (listener == null) {
            return;
        }

        if (registerInfo == null) {
            listener.onFailed("参数无效!");
            return;
        }

        // The map must use exactly these keys; a missing key yields null, which checkUserName
        // rejects for the user name.
        String userName = registerInfo.get("userName");
        String nickName = registerInfo.get("nickName");
        String phone = registerInfo.get("phone");
        String passWord = registerInfo.get("passWord");
        String confirmPassWord = registerInfo.get("confirmPassWord");

        //检测用户名
        if (!checkUserName(userName)) {
            listener.onFailed("用户名不合法，请重新输入");
            return;
        }


        if (TextUtils.isEmpty(nickName)) {
            // An empty nickname defaults to the user name before the remaining checks.
            nickName = userName;
        }

        //校验数据是否合法
        Register.getInstance().doRegisterDataValidation(userName, nickName, phone, passWord, confirmPassWord, listener);
    }

    /**
     * 验证手机号的合法性
     *
     * @param mobiles
     * @return
     */
    public static boolean isMobileNO(String mobiles) {
        // Eleven digits in total starting with 1, e.g. "13800000000"; the whole string must match.
        String telRegex = "[1]\\d{10}";
        if (TextUtils.isEmpty(mobiles)) {
            return false;
        } else {
            return mobiles.matches(telRegex);
        }
    }


    private static boolean isValidSign(char c) {
        // Membership test against a fixed list of ASCII punctuation that includes backslash, the
        // quotes and both kinds of bracket.
        return ("(`~!@#$%^&*()-=_+[]{}|\\;:'\",./<>?)").contains(Character.toString(c));
    }

    /**
     * 检测是否有emoji表情
     *
     * @param source
     * @return
     */
    private static boolean containsEmoji(String source) {
        if (!TextUtils.isEmpty(source)) {
            int len = source.length();
            for (int i = 0; i < len; i++) {
                // The string is scanned one UTF-16 unit at a time, so a character outside the
                // basic plane is seen as a surrogate pair.
                char codePoint = source.charAt(i);

                if (!isNotEmojiCharacter(codePoint)) { //如果不能匹配,则该字符是Emoji表情
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static boolean isNotEmojiCharacter(char codePoint) {
        // The accepted ranges leave out 0xD800 to 0xDFFF, so a surrogate unit such as 0xD83D, and
        // with it any supplementary-plane character, counts as an emoji; other control characters
        // below 0x20 do as well.
        return (codePoint == 0x0) ||
                (codePoint == 0x9) ||                            //水平制表符
                (codePoint == 0xA) ||                            //换行符
                (codePoint == 0xD) ||                            //回车符
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
                ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }


    public static String getStringWithAppkey(String str) {
        String userJid = null;
        if (str == null) {
            userJid = null;
        } else if (!str.contains("#")) {
            // Appends the app key only when no '#' is present: with appKey "123456ab", "bob"
            // becomes "bob#123456ab" while "bob#x" is kept as is.
            userJid = str + "#" + CMChatConfig.appKey;
        } else {
            userJid = str;
        }
        return userJid;
    }

    public static String getJidWithServiceName(String str, boolean isGroup) {
        String useJid = "";

        // The argument must not be null; any string already containing "@" plus the chat service
        // name is returned unchanged for both groups and users.
        if (!str.contains("@" + CMChatConfig.ServerConfig.xmppServiceName)) {
            if (isGroup) {
                // Group ids use the conference service name instead of the chat service name, e.g.
                // "team" becomes "team#<appKey>@<conference service>".
                useJid = str + "#" + CMChatConfig.appKey + "@" + CMChatConfig.ServerConfig.xmppConferenceServiceName;
            } else {
                useJid = getJidFromUserName(str);
            }
        } else {
            useJid = str;
        }

        return useJid;
    }

    /**
     * 从Jid中获取id/nickName
     *
     * @param id
     * @return
     */
    public static String getId_NickFromString(String id) {
        // Returns everything after the first '/', e.g. "room@conf/alice" gives "alice", or null
        // when there is no '/'.
        int index = id.indexOf("/");
        String from = null;
        if (index != -1) {
            from = id.substring(index + 1, id.length());
        }
        return from;
    }


    public static String getAddressFromString(String id, boolean isGroup) {
        String from = "";
        if (id == null) {
            from = null;
        } else if (id.contains(CMChatConfig.ServerConfig.xmppConferenceServiceName)) {
            if (isGroup) {
                String fromUserAddress = "";
                fromUserAddress = id.split("@")[0];

                from = getStringWithoutAppkey(fromUserAddress);
            } else {
                if (id.contains("/")) {
                    id = id.replace("@" + CMChatConfig.ServerConfig.xmppServiceName, "");
                    id = id.replace("@" + CMChatConfig.ServerConfig.xmppServiceName + "/Smack", "");
                    int index = id.indexOf("/");
                    from = id.substring(index + 1, id.length());
                } else {
                    // A non-group conference id without a '/' has no sender part, so the fixed
                    // text "unknown" is returned.
                    from = "unknown";
                }
            }
        } else {
            String fromUserAddress = "";
            // For "alice#123456ab@<service>/Smack" the part before the service suffix is
            // "alice#123456ab", and the app key is then removed to give "alice".
            fromUserAddress = id.split("@" + CMChatConfig.ServerConfig.xmppServiceName)[0];

            from = getStringWithoutAppkey(fromUserAddress);
        }

        return from;
    }


    /**
     * 根据用户名获取Jid
     *
     * @param userName
     * @return
     */
    public static String getJidFromUserName(String userName) {
        String serverIp = "";
        // Null or empty names map to null rather than to a JID, so callers must check the result.
        if (userName == null || userName.isEmpty()) {
            serverIp = null;
        } else if (userName.contains("@" + CMChatConfig.ServerConfig.xmppServiceName)) {
            serverIp = userName;
        } else {
            serverIp = userName + "#" + CMChatConfig.appKey + "@" + CMChatConfig.ServerConfig.xmppServiceName;
        }

        return serverIp;
    }

    /**
     * 根据userJid获取用户名
     *
     * @param userId
     * @return
     */
    public static String getUserNameFromUserId(String userId) {
        // The argument must not be null; without '@' it is returned unchanged, even when it still
        // carries a "#appKey" part.
        if (userId.contains("@")) {
            int len = userId.indexOf("@");
            userId = userId.substring(0, len);
            userId = getStringWithoutAppkey(userId);
        }
        return userId;
    }


    /**
     * 后缀名
     *
     * @param string
     * @return
     */
    public static String getSuffix(String string) {
        // The argument must contain a '.'; the result keeps the dot, e.g. "photo.jpg" gives
        // ".jpg", and only the last dot counts, so "a.tar.gz" gives ".gz".
        return string.substring(string.lastIndexOf("."),
                string.length());
    }

    private static final long workerIdBits = 7, sequenceBits = 11;
    private static final long twepoch = 1361753741828L;
    /**
     * 11 + 7 = 18 bits sit below the time part of a guid.
     */
    private static final long timestampLeftShift = sequenceBits + workerIdBits;

    public static String restoreGuidToTime(long guid) {
        // The guid is shifted right by 18 bits and the constant offset is added, e.g. guid 1310720
        // (5 << 18) gives twepoch + 5, returned as a decimal string.
        return String.valueOf((guid >> timestampLeftShift) + twepoch);
    }

    /**
     * 通过分析文件头的形式解析图片是否为gif
     *
     * @param filePath 文件路径
     * @return true表示gif false表示不是gif
     */
    public static boolean isGifImage(String filePath) {
        byte[] header = new byte[10];
        int length = -1;
        try {
            FileInputStream is = new FileInputStream(filePath);
            // A single read must return all ten bytes, so files shorter than ten bytes are never
            // reported as GIF.
            length = is.read(header);
            is.close();

            if (length != 10) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        // Only the three-byte "GIF" signature is compared; the version bytes after it are not
        // checked.
        return header[0] == 'G'
                && header[1] == 'I'
                && header[2] == 'F';
    }


    public static boolean isAppkeyEnvironmentNeedChange() {
        String cmccAppkey = SDKSharedPreferences.getString("cmcc-appkey", "");
        // isChange starts as true and is cleared only when the appkey matches and the saved time
        // is less than a day away.
        boolean isChange = true;
        if (!TextUtils.isEmpty(cmccAppkey)) {
            // Only the first character of the stored key and of CMChatConfig.appKey is compared,
            // and appKey must be non-empty here.
            if (cmccAppkey.charAt(0) == CMChatConfig.appKey.charAt(0)) {
                long time = SDKSharedPreferences.getLong("service_save_time", 0);
                // Math.abs makes a saved time up to a day in the future count the same as one up
                // to a day in the past; e.g. a save two hours ago gives 7,200,000 ms, under
                // 86,400,000, so no change is needed.
                if (Math.abs(time - System.currentTimeMillis()) < ONE_DAY) {
                    isChange = false;
                }
            }
        }
        return isChange;
    }


    /**
     * 根据消息获取显示名称，优先显示昵称，为空显示userId(jid)
     *
     * @param obj
     * @return
     */
    public static String getShowName(Object obj) {
        String showName = "";
        // Any other type, including null, yields an empty string; when the nickname is empty the
        // sender or member id is shown instead.
        if (obj instanceof CMMessage) {
            CMMessage message = (CMMessage) obj;
            showName = TextUtils.isEmpty(message.getFromNick()) ?
                    message.getFrom() : message.getFromNick();
        } else if (obj instanceof CMMember) {
            CMMember cmMember = (CMMember) obj;
            showName = TextUtils.isEmpty(cmMember.getMemberNick()) ?
                    cmMember.getMemberId() : cmMember.getMemberNick();
        }
        return showName;
    }

    public static long getRandomAbs(long temp) {
        long randomAbs = Long.MAX_VALUE;
        // Math.abs(Long.MIN_VALUE) stays negative because its positive value does not fit in a
        // long, so that one input is mapped to Long.MAX_VALUE and the result is never negative.
        if (temp != Long.MIN_VALUE) {
            randomAbs = Math.abs(temp);
        }
        return randomAbs;
    }
}
