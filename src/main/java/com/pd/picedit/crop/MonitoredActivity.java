package com.pd.picedit.crop;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the editor screen: a support FragmentActivity whose state (isFinishing) the crop job
 * checks before it starts.
 */
public class MonitoredActivity extends FragmentActivity {
}
