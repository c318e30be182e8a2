/*
 * Shows the help tutorial as a full-screen, swipeable series of pages, one AyudaFragment per
 * drawable from tutorial0 to tutorial12. onCreate builds a ControladorFragment on the support
 * fragment manager and fills it with the pages. It then attaches that adapter to the ViewPager
 * from page_adapter and links a LinePageIndicator so the indicator's line marks follow the swipes.
 */
package es.lorrinor.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import com.viewpagerindicator.LinePageIndicator;

import net.csasistemas.lorrinor.R;

public class Ayuda extends FragmentActivity {

	ViewPager pager = null;
    ControladorFragment pagerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	//Pantalla completa
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title request and the full-screen flag come before setContentView, because
        // Android rejects window feature requests once content has been added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.page_adapter);
        
        this.pager = (ViewPager) this.findViewById(R.id.pager);
        
        ControladorFragment adapter = new ControladorFragment(getSupportFragmentManager());
		// Pages appear in the order they are added, so tutorial0 is the first page shown and
		// tutorial12 the last.
		adapter.addFragment(AyudaFragment.newInstance(R.drawable.tutorial0));
		adapter.addFragment(AyudaFragment.newInstance(R.drawable.tutorial1));
		adapter.addFragment(AyudaFragment.newInstance(R.drawable.tutorial2));
		adapter.addFragment(AyudaFragment.newInstance(R.drawable.tutorial3));
		adapter.addFragment(AyudaFragment.newInstance(R.drawable.tutorial4));
		adapter.addFragment(AyudaFragment.newInstance(R.drawable.tutorial5));
		adapter.addFragment(AyudaFragment.newInstance(R.drawable.tutorial6));
		adapter.addFragment(AyudaFragment.newInstance(R.drawable.tutorial7));
		adapter.addFragment(AyudaFragment.newInstance(R.drawable.tutorial8));
		adapter.addFragment(AyudaFragment.newInstance(R.drawable.tutorial9));
		adapter.addFragment(AyudaFragment.newInstance(R.drawable.tutorial10));
		adapter.addFragment(AyudaFragment.newInstance(R.drawable.tutorial11));
		adapter.addFragment(AyudaFragment.newInstance(R.drawable.tutorial12));
		
		pager.setAdapter(adapter);
		
		LinePageIndicator lineIndicator = (LinePageIndicator) findViewById(R.id.indicator);
		// Linked only after setAdapter, since the indicator reads the pager's adapter when it is
		// attached.
		lineIndicator.setViewPager(pager);
			
    	
    }
}
