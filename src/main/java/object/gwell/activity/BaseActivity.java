/*
 * Base for the screens: initView runs inside setContentView, so a subclass must read any intent
 * extras that initView uses before it sets its layout.
 */
package object.gwell.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Base of the device screens: keeps the activity as mContext and binds the views through
 * initView() as soon as the layout is set.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Runs after the layout is inflated, so findViewById finds the views.
		initView();
	}

	protected abstract void initView();
}
