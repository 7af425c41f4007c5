/*
 * Binds a timeline of clock-in records to a RecyclerView. When a ContactStates is set, an extra
 * header row at position 0 shows that state's icon, text and date range, and every record row
 * moves down by one. getItemCount and onBindViewHolder must agree on that offset. The connector
 * lines above and below each row are hidden at the ends of the list, so the rows join into one
 * continuous line. isOutSide chooses between showing the address only and showing the location
 * name, and it also picks the icon colour.
 */
package com.evrerel.ercs.discover.attendance.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.bean.ContactStates;
import com.evrerel.ercs.discover.attendance.bean.AttendanceRecordBean;

import java.util.ArrayList;
import java.util.List;

public class AttendanceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list as given, so the caller's
     * later changes to that list show after a notify call.
     */
    private List<AttendanceRecordBean> list = new ArrayList<AttendanceRecordBean>();
    private Context mContext;
    private boolean isOutSide;
    private boolean isPullDown;

    /**
     * When this is non-null, the adapter adds a header row at position 0. When it is null, the
     * adapter shows records only.
     */
    private ContactStates contactStates;

    public AttendanceAdapter(List<AttendanceRecordBean> list, Context mContext, boolean isOutSide) {
        this.list = list;
        this.mContext = mContext;
        this.isOutSide = isOutSide;
    }

    public boolean isPullDown() {
        return isPullDown;
    }

    public void setPullDown(boolean isPullDown) {
        this.isPullDown = isPullDown;
    }

    public ContactStates getContactStates() {
        return contactStates;
    }

    public void setContactStates(ContactStates contactStates) {
        this.contactStates = contactStates;
    }

    public void setOutSide(boolean isOutSide) {
        this.isOutSide = isOutSide;
    }

    @Override
    public ViewItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attendance_list_item, null);
        return new ViewItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewItemHolder viewHolder = (ViewItemHolder) holder;
        // The first row never has a line above it, whether it is the header or a record.
        if (position == 0) {
            viewHolder.lineUp.setVisibility(View.GONE);
        } else {
            viewHolder.lineUp.setVisibility(View.VISIBLE);
        }
        // Holds the list index of the last record, not its adapter position, because it is
        // compared after the header shift below.
        int lastItemPositon = 0;
        if (contactStates != null) {
            // With a header and 4 records, getItemCount is 5, so the last record index is 5 - 2 =
            // 3. With a header and no records the count is 1, which falls to the else branch and
            // gives 0.
            if (getItemCount() > 1) {
                lastItemPositon = getItemCount() - 2;
            } else {
                lastItemPositon = 0;
            }
            if (position == 0) {
                // Only states "7" and "8" set icon1 and tvTime here; any other state leaves both
                // as they were.
                if (contactStates.getState().equals("7")) {
                    viewHolder.icon1.setImageResource(R.drawable.icon_leave);
                    viewHolder.tvTime.setText("请假中");
                } else if (contactStates.getState().equals("8")) {
                    viewHolder.icon1.setImageResource(R.drawable.icon_evection);
                    viewHolder.tvTime.setText("出差中");
                }
                viewHolder.iconState.setVisibility(View.GONE);
                viewHolder.iconWifiOrGPS.setVisibility(View.GONE);
                // Every '-' in the start and end times becomes '.', and the two times are joined
                // with a single '-'.
                viewHolder.tvAttendanceLocation.setText(contactStates.getStart_time().replaceAll("-", ".") + "-" + contactStates.getEnd_time().replaceAll("-", "."));
                // The line below the header is shown only when at least one record row follows it.
                if (getItemCount() > 1) {
                    viewHolder.lineDown.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.lineDown.setVisibility(View.GONE);
                }
                return;
            } else {
                // Turns the adapter position into a list index, so adapter position 1 reads
                // list.get(0).
                position = position - 1;
            }
        } else {
            // Without a header, adapter positions equal list indexes, so the last record sits at
            // count - 1.
            lastItemPositon = getItemCount() - 1;
        }
        AttendanceRecordBean record = list.get(position);
        if (position == lastItemPositon) {
            viewHolder.lineDown.setVisibility(View.GONE);
        } else {
            viewHolder.lineDown.setVisibility(View.VISIBLE);
        }
        // Outside mode always shows the address with the pink icon. Otherwise the location name is
        // preferred, the address is used only when the name is empty, and the icon is orange.
        if (isOutSide) {
            //只显示地址
            viewHolder.icon1.setImageResource(R.drawable.check_icon_pink);
            viewHolder.tvAttendanceLocation.setText(record.getAddress());
        } else {
            //有位置名称时显示位置名称，否则显示地址
            if (TextUtils.isEmpty(record.getLocation())) {
                viewHolder.tvAttendanceLocation.setText(record.getAddress());
            } else {
                viewHolder.tvAttendanceLocation.setText(record.getLocation());
            }
            viewHolder.icon1.setImageResource(R.drawable.check_icon_orange);
        }
        // Only state "3" shows iconState. A null state is checked first, so it simply hides the
        // icon.
        if (record.getState() != null && record.getState().equals("3")) {
            viewHolder.iconState.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iconState.setVisibility(View.GONE);
        }
        viewHolder.tvTime.setText(record.getTime());

        // Type 11 gets both the automatic label and the wifi icon. Type 12 gets only the automatic
        // label, type 13 only the wifi icon, and every other type gets neither.
        if (record.getType() == 11 || record.getType() == 12) {
            viewHolder.tvSignInType.setText("自动打卡");
        } else {
            viewHolder.tvSignInType.setText("打卡");
        }
        if (record.getType() == 11 || record.getType() == 13) {
            viewHolder.iconWifiOrGPS.setVisibility(View.VISIBLE);
            viewHolder.iconWifiOrGPS.setImageResource(R.drawable.find_attendance_clockin_icon_wifi);
        } else {
            viewHolder.iconWifiOrGPS.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The header adds one row to the count, which is why onBindViewHolder subtracts one before
        // reading the list.
        if (contactStates == null) {
            return list.size();
        } else {
            return list.size() + 1;
        }
    }

    public static class ViewItemHolder extends RecyclerView.ViewHolder {

        public TextView tvTime;
        public TextView tvSignInType;
        public TextView tvAttendanceLocation;
        public ImageView iconState;
        public ImageView iconWifiOrGPS;

        public ImageView icon1;
        public View lineUp;
        public View lineDown;

        public ViewItemHolder(View v) {
            super(v);
            lineUp = v.findViewById(R.id.line_up);
            lineDown = v.findViewById(R.id.line_down);
            tvTime = (TextView) v.findViewById(R.id.tv_time);
            tvSignInType = (TextView) v.findViewById(R.id.tv_sign_in_type);
            tvAttendanceLocation = (TextView) v.findViewById(R.id.tv_attendance_location);
            iconState = (ImageView) v.findViewById(R.id.icon_state);
            iconWifiOrGPS = (ImageView) v.findViewById(R.id.icon_wifi_or_gps);
            icon1 = (ImageView) v.findViewById(R.id.icon1);
        }
    }

}
