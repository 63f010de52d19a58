/*
 * Shows the student quiz as the single page of a ViewPager in a window without a title bar, and
 * closes itself when a "usc_stop" broadcast arrives.
 */
package org.bellalia.student.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import org.bellalia.student.R;

public class QuizActivity extends FragmentActivity {
	
	private StudentFragmentQuiz fragmentQuiz;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	setContentView(R.layout.quiz_layout);

        ViewPager pager = (ViewPager)findViewById(R.id.quiz_fragment_container_layout);
       
        // One fragment instance is made per activity creation; the adapter returns it for any
        // position, and with a count of 1 only position 0 is requested.
        fragmentQuiz = new StudentFragmentQuiz();
        
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Fragment getItem(int position) {
                	return fragmentQuiz;    
            }
        });
        
        
        
        // The anonymous receiver finishes this activity on any intent matching "usc_stop"; the
        // message box activity listens for the same action.
        registerReceiver(new BroadcastReceiver() {
			
        	@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		},
		new IntentFilter("usc_stop"));
    }

}
