/*
 * Inflates a demo layout holding a WaterWaveView and a PointWaveView, then starts both animations
 * once the views are laid out.
 */
package com.evrerel.ercs.temp;

import android.os.Bundle;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.base.activity.BaseActivity;

public class DemoActivity extends BaseActivity {
	 WaterWaveView rippleView;
	 PointWaveView pointWaveView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_layout);

        rippleView = (WaterWaveView) findViewById(R.id.rippleView);
        pointWaveView = (PointWaveView) findViewById(R.id.pointView);
        // Posting defers stratRipple until after layout, because PointWaveView sizes its row of
        // dots from its measured width.
        rippleView.post(new Runnable() {
            @Override
            public void run() {
                rippleView.stratRipple();
                pointWaveView.stratRipple();
            }
        });
    }

}
