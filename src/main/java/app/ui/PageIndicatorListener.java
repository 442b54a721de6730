/*
 * ViewPager2 callback that keeps a TextView showing the one-based page number against the page
 * count.
 */
package app.ui;

import android.widget.TextView;

import java.util.ArrayList;

import androidx.viewpager2.widget.ViewPager2;

public final class PageIndicatorListener extends ViewPager2.OnPageChangeCallback {
    public final TextView label;
    public final ArrayList pages;

    public PageIndicatorListener(TextView label, ArrayList pages) {
        this.label = label;
        this.pages = pages;
    }

    // Shows the current page as "position / total".
    @Override
    public final void onPageSelected(int position) {
        // position is zero-based, so the first of 5 pages shows 1 / 5.
        StringBuilder builder = new StringBuilder().append(position + 1).append(" / ");
        // Reads the list size on every selection, so pages added to the shared list later are
        // counted.
        String text = builder.append(this.pages.size()).toString();
        this.label.setText(text);
    }
}
