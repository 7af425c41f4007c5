/*
 * Shows one message on a detail screen. The static launcher stores a Message in the intent under
 * "msg". onCreate then binds the views and calls initData, which reads the message back and fills
 * in the title, the send time, an optional picture and the body text. showImage sizes the picture
 * from the screen width and the message's scale before the image loader fetches it. The back
 * button in the title bar closes the screen.
 */
package com.evrerel.ercs.message.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TeamDetailActivty extends BaseEventActivity {

    private LinearLayout detailLayout;
    private TextView content;
    private TextView title;
    private ImageView picture;
    private TextView creatTime;
    private Message msg;
    private View mBackBtn;
    private String picUrl;
    private Context mContext;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * The extra key "msg" must match the key that initData reads, or the screen will find no
     * message and close.
     */
    public static void startTeamDetailActivity(Context context, Message message) {
        Intent intent = new Intent(context, TeamDetailActivty.class);
        intent.putExtra("msg", message);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_detail);
        // initView must run first, because initData writes into the views that initView looks up.
        initView();
        initData();
    }

    private void initView() {
        detailLayout = (LinearLayout) findViewById(R.id.msg_detail_layout);
        title = (TextView) findViewById(R.id.msg_notification_title);
        creatTime = (TextView) findViewById(R.id.msg_creat_time);
        content = (TextView) findViewById(R.id.msg_main_content);
        picture = (ImageView) findViewById(R.id.msg_Tv_picture);
        mBackBtn = findViewById(R.id.rl_imagetext_detail_title_bar_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        // With no intent or no extras there is nothing to display, so the screen closes straight
        // away and skips the rest of the setup.
        if (intent == null || intent.getExtras() == null) {
            finish();
            return;
        }
        msg = (Message) intent.getSerializableExtra("msg");
        String Title = msg.getTitle();
        String img = msg.getOrigin_url();
        String contentText = msg.getContent();
        // The message time becomes epoch milliseconds, is rebuilt as a Date, and is then shown
        // with seconds by the local formatter below.
        Long time = msg.getTime().getTime();

        title.setText(Title);
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        creatTime.setText(sdf.format(date));
        // The picture is shown only when the origin URL is non-empty. Otherwise it is set to GONE
        // so that it takes no space above the text.
        if (!TextUtils.isEmpty(img)) {
            picture.setVisibility(View.VISIBLE);
            showImage(picture, img);
        } else {
            picture.setVisibility(View.GONE);
        }
        content.setText(contentText);
    }

    @Override
    public void onEventMainThread(IEventType event) {

    }

    /**
     * The image width is the screen width minus 16dp on each side, floored at 0. The height is
     * that width times the message's scale, so scale acts as a height-to-width ratio. Example: on
     * a 1080px screen where 16dp is 48px, the width is 1080-96=984, and a scale of "0.5" gives a
     * height of 492.
     */
    public void showImage(ImageView imageView, String original_link) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int windowWidth = dm.widthPixels;
        windowWidth -= ThemeUtil.dpToPx(this, 16) * 2;
        if (windowWidth < 0) {
            windowWidth = 0;
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(windowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The side margins equal the 16dp taken off the width above, so the image fits exactly. It
        // also gets a 17dp gap at the top.
        lp.setMargins(ThemeUtil.dpToPx(this, 16), ThemeUtil.dpToPx(this, 17), ThemeUtil.dpToPx(this, 16), 0);
        lp.gravity = Gravity.CENTER;
        int img_width = lp.width;
        // The scale string must parse as a float; Float.parseFloat throws for null or non-numeric
        // text.
        lp.height = (int) (img_width * Float.parseFloat(msg.getScale()));
        imageView.setLayoutParams(lp);
        ImageLoader.getInstance().displayImage(original_link, imageView);
    }
}
