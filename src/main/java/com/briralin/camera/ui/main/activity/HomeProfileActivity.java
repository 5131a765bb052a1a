/*
 * Activity that only inflates the activity_home_profile layout when created and adds nothing else.
 */
package com.briralin.camera.ui.main.activity;

import android.os.Bundle;

import com.briralin.camera.R;

public class HomeProfileActivity extends BaseActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home_profile);
  }
}
