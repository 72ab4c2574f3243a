/*
 * Serves the page views passed in at construction to a ViewPager: it adds each page to the
 * container when shown, removes it when dropped, and uses the view itself as its key.
 */
package obronor.com.DBAsync.Base;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class ViewPagerAdapter extends PagerAdapter {
	private ViewGroup[] pages;

	public ViewPagerAdapter(ViewGroup[] pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		collection.addView(pages[position]);
		// Returning the view lets isViewFromObject match pages by identity.
		return pages[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
