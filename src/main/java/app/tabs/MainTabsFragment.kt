/*
 * Hosts a two-page ViewPager2, with AboutFragment at position 0 and SettingsFragment at position
 * 1, linked to a TabLayout that shows an icon for each tab. Swiping is turned off, so pages change
 * only by tapping a tab. The adapter is built on the host activity, not on this fragment.
 */
package app.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import jp.co.gartalio.batterybarwidget.R

class MainTabsFragment : BaseFragment() {

    companion object {
        const val START_INDEX = 0
    }

    /**
     * Assigned in onViewCreated; reading it before then throws.
     */
    lateinit var mViewPager: ViewPager2

    /**
     * Page count and the position-to-fragment mapping must agree with the tab icons set in
     * onViewCreated.
     */
    inner class PagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment.requireActivity()) {
        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            return if (position == 0) AboutFragment() else SettingsFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mViewPager = view.findViewById(R.id.pager)
        val adapter = PagerAdapter(this)
        mViewPager.adapter = adapter
        // スクロールエフェクトを変更
        val recyclerView: RecyclerView = mViewPager.getChildAt(0) as RecyclerView
        recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        // viewpagerのスクロールを無効化
        mViewPager.isUserInputEnabled = false

        // タブレイアウトをページャに紐付け
        val tabLayout: TabLayout = view.findViewById(R.id.tab)
        // attach() builds one tab per adapter page and calls this lambda for each position to set
        // its icon.
        TabLayoutMediator(tabLayout, mViewPager) { tab, position ->
            when (position) {
                0 -> tab.icon = activity?.getDrawable(R.drawable.ic_baseline_battery_std_24)
                1 -> tab.icon = activity?.getDrawable(R.drawable.ic_baseline_settings_24)
            }
        }.attach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout must contain the R.id.pager and R.id.tab views that onViewCreated looks up.
        val layout = R.layout.fragment_main
        return inflater.inflate(layout, container, false)
    }
}
