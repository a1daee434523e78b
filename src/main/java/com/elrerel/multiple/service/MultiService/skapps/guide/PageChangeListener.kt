/*
 * Implements ViewPager's page-change callbacks with empty bodies, so adding it to a pager changes
 * nothing on scroll, scroll-state or selection events.
 */
package com.elrerel.multiple.service.MultiService.skapps.guide

import android.support.v4.view.ViewPager

internal class PageChangeListener : ViewPager.OnPageChangeListener{
    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
    }
}
