/*
 * Bottom-docked dialog panel that shows share targets in a grid and reports the tapped one to a
 * PlatformChooseListener. onCreate reads the isMediaVideo and isUrl arguments and builds the
 * platform list, using the full set outside the international region and the compact set inside
 * it. onItemClick maps the tapped position back to a Platform by repeating the same order, so the
 * builders and the switches must change together. The cancel button, the empty area, the back key
 * and onCancelled all call onCancel, while a selection notifies the listener without dismissing
 * the panel.
 */
package com.briralin.camera.ui.community.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.community.model.Argument;
import com.briralin.camera.common.community.model.Argument.FileType;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.main.RegionChecker;
import com.briralin.camera.ui.community.widget.CustomGridView;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享面板
 */
public class SharePlatformChooseFragment extends DimPanelFragment implements AdapterView.OnItemClickListener {

    /**
     * Tag for this panel's debug logs.
     */
    public static final String TAG = SharePlatformChooseFragment.class.getName();

    public interface PlatformChooseListener {
        void onPlatformSelected(Argument.Platform platform);

        void onCancel();
    }

    public CustomGridView platformGrid;

    /**
     * Grid source; position i in the grid is entry i here, and onItemClick relies on that order.
     */
    private List<PlatformItem> platforms = new ArrayList<PlatformItem>();
    private PlatformChooseListener listener;
    private PlatformAdapter adapter;
    /**
     * NONE until the first tap; a position that matches no case leaves the previous value, which
     * is then reported again.
     */
    private Argument.Platform selectedPlatform = Argument.Platform.NONE;
    /**
     * IMAGE unless the isMediaVideo argument is true.
     */
    private FileType fileType = FileType.IMAGE;
    /**
     * Set from the isUrl argument; a URL share drops Veer, Facebook and YouTube from the lists.
     */
    private boolean isUrl;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate, before the dialog is created, so the style takes effect.
        setStyle(STYLE_NORMAL, R.style.ShareFragmentStyle);
        
        // Arguments are required here; a panel added without them fails on the getBoolean calls
        // below.
        Bundle bundle = getArguments();

        boolean isVideo = bundle.getBoolean("isMediaVideo", false);
        isUrl = bundle.getBoolean("isUrl", false);

        if (isVideo) {
            fileType = Argument.FileType.VIDEO;
        }
        // The same region check runs again in onItemClick, and both must agree for positions to
        // map to the right platforms.
        if (!RegionChecker.isInternational(getActivity())) {
            buildFullPlatforms();
        } else {
            buildCompactPlatforms();
        }
        adapter = new PlatformAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Docks the dialog at the bottom across the full width with no decor padding.
        Window window = getDialog().getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        platformGrid = (CustomGridView) view.findViewById(R.id.gridSharePlatformList);

        view.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }

                dismiss();
            }
        });

        // A tap on the empty area outside the panel counts as a cancel.
        view.findViewById(R.id.dlg_empty_area_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back cancels only while resumed and cancelable; returning true consumes the key,
                // while false leaves other keys to default handling.
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK && isResumed() && isCancelable()) {
                    if(listener != null) {
                        listener.onCancel();
                    }
                    dismiss();

                    return true;
                }
                return false;
            }
        });

        platformGrid.setAdapter(adapter);
        platformGrid.setOnItemClickListener(this);

        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_share;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Full lists by position: URL is WeChat, Moments, QQ, Weibo, More; image adds Facebook
        // before More; video is WeChat, Moments, QQ, Veer, Weibo, Facebook, YouTube, More.
        // Example: tapping position 3 on a video picks VEER, matching the Veer entry that
        // buildFullPlatforms adds after QQ.
        if (!RegionChecker.isInternational(getActivity())) {
            if (isUrl) {
                switch (position) {
                    case 0:
                        selectedPlatform = Argument.Platform.WECHAT;
                        break;
                    case 1:
                        selectedPlatform = Argument.Platform.MOMENTS;
                        break;
                    case 2:
                        selectedPlatform = Argument.Platform.QQ;
                        break;
                    case 3:
                        selectedPlatform = Argument.Platform.WEIBO;
                        break;
                    case 4:
                        selectedPlatform = Argument.Platform.MORE;
                        break;
                }
            } else {
                if (fileType.equals(FileType.IMAGE)) {
                    switch (position) {
                        case 0:
                            selectedPlatform = Argument.Platform.WECHAT;
                            break;
                        case 1:
                            selectedPlatform = Argument.Platform.MOMENTS;
                            break;
                        case 2:
                            selectedPlatform = Argument.Platform.QQ;
                            break;
                        case 3:
                            selectedPlatform = Argument.Platform.WEIBO;
                            break;
                        case 4:
                            selectedPlatform = Argument.Platform.FACEBOOK;
                            break;
                        case 5:
                            selectedPlatform = Argument.Platform.MORE;
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            selectedPlatform = Argument.Platform.WECHAT;
                            break;
                        case 1:
                            selectedPlatform = Argument.Platform.MOMENTS;
                            break;
                        case 2:
                            selectedPlatform = Argument.Platform.QQ;
                            break;
                        case 3:
                            selectedPlatform = Argument.Platform.VEER;
                            break;
                        case 4:
                            selectedPlatform = Argument.Platform.WEIBO;
                            break;
                        case 5:
                            selectedPlatform = Argument.Platform.FACEBOOK;
                            break;
                        case 6:
                            selectedPlatform = Argument.Platform.YOUTUBE;
                            break;
                        case 7:
                            selectedPlatform = Argument.Platform.MORE;
                            break;
                    }
                }
            }
        } else {
            // A URL share lists More alone. Compact video list: Facebook, YouTube, Veer, More.
            if (isUrl) {
                selectedPlatform = Argument.Platform.MORE;
            } else if (fileType.equals(FileType.VIDEO)) {
                switch (position) {
                    case 0:
                        selectedPlatform = Argument.Platform.FACEBOOK;
                        break;
                    case 1:
                        selectedPlatform = Argument.Platform.YOUTUBE;
                        break;
                    case 2:
                        selectedPlatform = Argument.Platform.VEER;
                        break;
                    case 3:
                        selectedPlatform = Argument.Platform.MORE;
                        break;
                }
            } else {
                // Compact image list: Facebook at 0 and More at 1.
                switch (position) {
                    case 0:
                        selectedPlatform = Argument.Platform.FACEBOOK;
                        break;
                    case 1:
                        selectedPlatform = Argument.Platform.MORE;
                }
            }
        }

        // The panel stays open after a selection; closing it is left to the listener.
        if (listener != null) {
            listener.onPlatformSelected(selectedPlatform);
        }
    }

    public void setPlatformListener(PlatformChooseListener listener) {
        this.listener = listener;
    }

    /**
     * Reports this cancel path through the same callback as the buttons and the back key.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logDebugWithTag(TAG, "onDestroy");
    }

    /**
     * Order matters, because onItemClick maps grid positions by index into this list. Entries are
     * WeChat, Moments, QQ, then Weibo; Veer before Weibo, Facebook, and YouTube after it, for video,
     * are added only when not sharing a URL; More is always last.
     */
    private void buildFullPlatforms() {
        // Cleared first so a rebuild never appends a second copy of the list.
        platforms.clear();

        platforms.add(new PlatformItem(R.string.wechat,
                R.drawable.icon_wechat_share));

        platforms.add(new PlatformItem(R.string.wechatmoments,
                R.drawable.icon_moment_share));

        platforms.add(new PlatformItem(R.string.qq,
                R.drawable.icon_qq_icon));

        // Veer is added only for a video that is not a URL, and it sits between QQ and Weibo.
        if (!isUrl && fileType.equals(FileType.VIDEO)) {
            platforms.add(
                    new PlatformItem(
                            R.string.veer,
                            R.drawable.icon_veer_share
                    )
            );
        }

        platforms.add(new PlatformItem(R.string.sinaweibo,
                R.drawable.icon_sina_share));
        // Facebook and, for video, YouTube come after Weibo and only when not sharing a URL.
        if (!isUrl) {
            platforms.add(new PlatformItem(R.string.facebook,
                    R.drawable.icon_facebook_share));

            if (fileType.equals(FileType.VIDEO)) {
                platforms.add(
                        new PlatformItem(
                                R.string.youtube,
                                R.drawable.icon_youtube_share
                        )
                );
            }
        }
        platforms.add(new PlatformItem(R.string.more,
                R.drawable.icon_more_share));
    }
    /**
     * Compact list: Facebook, then YouTube and Veer for video, but only when not sharing a URL;
     * More is always last. A URL share therefore has More as its only entry, which onItemClick
     * selects regardless of position.
     */
    private void buildCompactPlatforms() {
        platforms.clear();
        if (!isUrl) {
            platforms.add(new PlatformItem(R.string.facebook,
                    R.drawable.icon_facebook_share));

            if (fileType.equals(FileType.VIDEO)) {
                platforms.add(
                        new PlatformItem(
                                R.string.youtube,
                                R.drawable.icon_youtube_share
                        )
                );

                platforms.add(
                        new PlatformItem(
                                R.string.veer,
                                R.drawable.icon_veer_share
                        )
                );
            }
        }
        platforms.add(new PlatformItem(R.string.more,
                R.drawable.icon_more_share));
    }

    /**
     * String and drawable resource ids for one grid cell.
     */
    private class PlatformItem {
        public PlatformItem(int titleRes, int iconRes) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }

        public int titleRes;
        public int iconRes;
    }

    /**
     * Caches a cell's views on the recycled view's tag so getView skips findViewById on reuse.
     */
    private static class ViewHolder {
        public ImageView icon;
        public TextView label;

    }

    /**
     * Reads platforms directly, so the grid shows whatever list the builders last produced.
     */
    private class PlatformAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // Logs on every count query, which the grid may make many times.
            AppLogger.logDebugWithTag(TAG, "Platform list size:" + platforms.size());
            return platforms.size();
        }

        @Override
        public Object getItem(int position) {
            return platforms.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are unused, so every item reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new cell is inflated only when there is none to recycle; otherwise its holder
            // comes back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_grid_platform, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.imgPlatformIcon);
                holder.label = (TextView) convertView.findViewById(R.id.tvPlatformName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.icon.setImageResource(platforms.get(position).iconRes);
            holder.label.setText(platforms.get(position).titleRes);

            return convertView;
        }
    }
}
