package com.rallarex.cibo.pourmybear.coverflow.core;

import android.view.View;

/** Told which page of a PagerContainer was tapped. */
public interface PageItemClickListener {
    void onItemClick(View view, int position);
}
