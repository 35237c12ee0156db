/*
 * Shows up to three promoted apps in a grid, each cell holding a localized title and an icon. The
 * three lists passed in are read in parallel by position. getView reuses recycled cells through a
 * holder kept in the view's tag. It sizes the icon from the screen size in UIApplication and loads
 * it with Glide, either from the web or from the app's bundled assets.
 */
package com.cydelin.dolphins.jigsaw.puzzle.latestApps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydelin.dolphins.jigsaw.puzzle.R;
import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LatestAppsGridAdapter extends BaseAdapter {


    /**
     * Icon entries that do not contain "http" are taken as asset file names and get this prefix,
     * so an entry "puzzle.png" loads from the latest_icons asset folder.
     */
    String ASSETS_PREFIX = "file:///android_asset/latest_icons/";

    /**
     * Entry i of each list describes the same app; getView indexes all three with the same
     * position.
     */
    public ArrayList<HashMap<String, String>> appTitles;
    public ArrayList<String> appIconLinks;
    public ArrayList<String> appMarketLinks;
    Context mContext;
    LayoutInflater mInflater;

    public LatestAppsGridAdapter(Context context, ArrayList<HashMap<String, String>> appTitles, ArrayList<String> appIconLinks, ArrayList<String> appMarketLinks) {
        this.mContext = context;
        this.appTitles = appTitles;
        this.appIconLinks = appIconLinks;
        this.appMarketLinks = appMarketLinks;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The grid never shows more than three cells: 5 market links give 3, and 2 give 2. Only
        // appMarketLinks is counted, so appTitles and appIconLinks must hold at least that many
        // entries.
        if (appMarketLinks.size() > 3) {
            return 3;
        } else {
            return appMarketLinks.size();
        }

    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new cell inflates the layout and stores its two child views in a holder set as the
        // tag. A recycled cell reads the holder back, which skips the findViewById lookups.
        LatestAppItemHolder holder = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.latest_apps_grid_item, null);
            holder = new LatestAppItemHolder();

            holder.latestAppIcon = (ImageView) view.findViewById(R.id.latestAppImg);
            holder.txtlatestAppTitle = (TextView) view.findViewById(R.id.latestAppTitle);
            view.setTag(holder);
        } else {
            holder = (LatestAppItemHolder) view.getTag();
        }

        // The icon side is a fraction of the screen width, chosen by the screen height. For a
        // 1080x1920 screen: 1080*110/515 = 230 px. Multiplying before dividing keeps the integer
        // result from collapsing toward zero.
        int imageWidth = (UIApplication.screenHeight < 800) ?
                UIApplication.screenWidth * 90 / 515 : UIApplication.screenWidth * 110 / 515;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageWidth, imageWidth);

        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        holder.latestAppIcon.setLayoutParams(lp);

        holder.txtlatestAppTitle.setText(getLocalizedAppTitle(appTitles.get(position)));

        if (appIconLinks != null && appIconLinks.get(position) != null) {
            // A null list or entry leaves whatever image a recycled cell already showed.
            if (appIconLinks.get(position).contains("http")) {
                Glide.with(mContext)
                        .load(appIconLinks.get(position))
                        .into(holder.latestAppIcon);

            } else {
                Glide.with(mContext)
                        .load(ASSETS_PREFIX + appIconLinks.get(position))
                        .into(holder.latestAppIcon);
            }
        }
        return view;
    }

    /**
     * Returns the title whose key matches the device language ignoring case, so "DE" matches a
     * "de" key. Otherwise it returns the "en" entry, which is null when that key is absent. A null
     * map gives a placeholder text.
     */
    private String getLocalizedAppTitle(HashMap<String, String> allLangsTitle) {
        if (allLangsTitle != null) {
            String lang = mContext.getResources().getConfiguration().locale.getLanguage();
            for (Map.Entry<String, String> langAndTitle : allLangsTitle.entrySet()) {
                String langKey = langAndTitle.getKey();
                String title = langAndTitle.getValue();
                if (lang.equalsIgnoreCase(langKey)) {
                    return title;
                }
            }
            return allLangsTitle.get("en");
        }
        return "Loading...";
    }

    public class LatestAppItemHolder {
        ImageView latestAppIcon;
        TextView txtlatestAppTitle, txtlatestAppMarketLink;
    }
}
