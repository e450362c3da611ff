/*
 * Shows the about screen: onCreate inflates its layout and then passes the action bar to the base
 * class setup.
 */
package midania.app.ui.aboutus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solrenex.lib.base.BaseActivity;

import midania.app.R;

/**
 * The about text; up navigation closes it.
 */
public class AboutUsActivity extends BaseActivity {

    /**
     * The intent is explicit and carries no extras, so the screen takes no input.
     */
    public static Intent getStartIntent(Context context) {
        return new Intent(context, AboutUsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_about_us);
        setupActionBar(getSupportActionBar());
    }
}
