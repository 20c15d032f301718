/*
 * Hosts four activities in a TabHost under the tags mainpage, attention, search and setting, with
 * a custom bottom bar of four layouts, each holding an icon and a label. A tap on a bar item
 * switches the TabHost by tag and calls setTabView with the matching index to restyle the bar. The
 * bar views sit in static arrays that onCreate fills; setTabView reads only those arrays. The
 * current tab's tag is saved in onSaveInstanceState and restored in onCreate. onCreate also reads
 * the stored username, password and server address and the Wi-Fi MAC address into fields.
 */
package com.syrevio.luzhoulj.ui;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.utils.AsyncImageLoader;

public class LuZhouActivity extends TabActivity
{
    public static final String tag = "LuZhouActivity";

    /**
     * Sizes the three static view arrays. Indices 0 to 3 follow the addTab order and the order of
     * both drawable arrays.
     */
    private static int TAB_SIZE = 4;
    private TabHost mTabHost;

    private RelativeLayout mHomeView;
    private RelativeLayout mAttentionView;
    private RelativeLayout mSearchView;
    private RelativeLayout mSettingView;

    private ImageView mHomeImage;
    private ImageView mAttentionImage;
    private ImageView mSearchImage;
    private ImageView mSettingImage;

    /**
     * Icons indexed by tab; the selected set below must have the same length and order.
     */
    private static int[] mNormalTabsDr = new int[] { R.drawable.home,
            R.drawable.item, R.drawable.form, R.drawable.information };
    private static int[] mSelectedTabsDr = new int[] {
            R.drawable.home_selected_blue, R.drawable.item_selected_blue,
            R.drawable.form_selected_blue,
            R.drawable.informmation_selected_blue };

    /**
     * Static, so every instance shares them. setTabView works only after onCreate has filled all
     * four slots; an unfilled slot is null.
     */
    private static RelativeLayout[] tabs = new RelativeLayout[TAB_SIZE];
    private static ImageView[] tabsImageV = new ImageView[TAB_SIZE];
    private static TextView[] tabsTextV = new TextView[TAB_SIZE];

    private TextView homeText, attentionText, searchText, settingText;

    private String username, password, host;

    private String macid;

    private Context ctx;

    private AsyncImageLoader loader;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(tag, "oncreate");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_tabs);
        ctx = LuZhouActivity.this;
        mTabHost = getTabHost();
        loader = AsyncImageLoader.getInstance();
        SharedPreferences sharedpreference = getSharedPreferences(
                "SYREVIO_USER_PREFERENCES", MODE_PRIVATE);
        username = sharedpreference.getString(
                "SYREVIO_USERNAME", "");
        password = sharedpreference.getString(
                "SYREVIO_PASSWORD", "");
        host = sharedpreference.getString("SYREVIO_SERVER_ADDRESS", "");
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        macid = wifi.getConnectionInfo().getMacAddress();

        mTabHost.addTab(mTabHost.newTabSpec("mainpage").setIndicator("主页")
                .setContent(new Intent(this, LzMainPage.class)));

        mTabHost.addTab(mTabHost.newTabSpec("attention").setIndicator("关注")
                .setContent(new Intent(this, AttentionPage.class)));

        mTabHost.addTab(mTabHost.newTabSpec("search").setIndicator("搜索")
                .setContent(new Intent(this, SearchPage.class)));

        mTabHost.addTab(mTabHost.newTabSpec("setting").setIndicator("设置")
                .setContent(new Intent(this, SettingPage.class)));
        if (savedInstanceState != null)
        {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        mHomeView = (RelativeLayout) this.findViewById(R.id.tab_contact);
        mAttentionView = (RelativeLayout) this.findViewById(R.id.tab_dial);
        mSearchView = (RelativeLayout) this.findViewById(R.id.tab_message);
        mSettingView = (RelativeLayout) this.findViewById(R.id.tab_setting);

        tabs[0] = mHomeView;
        tabs[1] = mAttentionView;
        tabs[2] = mSearchView;
        tabs[3] = mSettingView;

        mHomeImage = (ImageView) this.findViewById(R.id.tab_contact_i);
        mAttentionImage = (ImageView) this.findViewById(R.id.tab_dail_i);
        mSearchImage = (ImageView) this.findViewById(R.id.tab_message_i);
        mSettingImage = (ImageView) this.findViewById(R.id.tab_setting_i);

        tabsImageV[0] = mHomeImage;
        tabsImageV[1] = mAttentionImage;
        tabsImageV[2] = mSearchImage;
        tabsImageV[3] = mSettingImage;

        homeText = (TextView) this.findViewById(R.id.tab_contact_t);
        attentionText = (TextView) this.findViewById(R.id.tab_dail_t);
        searchText = (TextView) this.findViewById(R.id.tab_message_t);
        settingText = (TextView) this.findViewById(R.id.tab_settting_t);

        tabsTextV[0] = homeText;
        tabsTextV[1] = attentionText;
        tabsTextV[2] = searchText;
        tabsTextV[3] = settingText;

        // set init ui
        setTabView(3);
        setTabView(2);
        setTabView(1);
        setTabView(0);

        // Matches the home highlight set just above; a tab restored above keeps its place and
        // takes the highlight instead.
        if (savedInstanceState == null)
        {
            mTabHost.setCurrentTabByTag("mainpage");
        } else
        {
            // getCurrentTab returns the index in addTab order, which matches the array index that
            // setTabView expects.
            setTabView(mTabHost.getCurrentTab());
        }

        // Each listener pairs a tag with an index, and the two must name the same tab, or the bar
        // highlights one tab while another shows.
        mHomeView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mTabHost.setCurrentTabByTag("mainpage");
                setTabView(0);

            }
        });

        mAttentionView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mTabHost.setCurrentTabByTag("attention");
                setTabView(1);
            }
        });
        mSearchView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mTabHost.setCurrentTabByTag("search");
                setTabView(2);

            }
        });
        mSettingView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mTabHost.setCurrentTabByTag("setting");
                setTabView(3);
            }
        });

    }

    /**
     * Restyles the whole bar. The selected index gets tab_child_bg, its selected icon and the text
     * colour rgb(44,109,157); every other tab loses its background and gets its normal icon and
     * white text. For example, index 2 highlights search and resets home, attention and setting.
     */
    public static void setTabView(int index)
    {

        for (int i = 0; i < tabs.length; i++)
        {

            if (index == i)
            {
                tabs[index].setBackgroundResource(R.drawable.tab_child_bg);
                tabsImageV[index]
                        .setBackgroundResource(mSelectedTabsDr[index]);
                tabsTextV[index].setTextColor(Color.rgb(44, 109, 157));

            } else
            {
                tabs[i].setBackgroundDrawable(null);
                tabsImageV[i].setBackgroundResource(mNormalTabsDr[i]);
                tabsTextV[i].setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("tab", mTabHost.getCurrentTabTag()); // save the selected tab
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

}
