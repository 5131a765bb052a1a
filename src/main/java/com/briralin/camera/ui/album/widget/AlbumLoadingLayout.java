/*
 * Covers the album screen with either a loading indicator or an icon and message for one of
 * several states, chosen by setLoadingType. The chosen state is kept so callers can ask what is
 * showing, and hide() pairs NONE with hiding the whole layout. Only the REFRESH state shows the
 * refresh text, whose clicks go to the listener set through setClickListener.
 */
package com.briralin.camera.ui.album.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briralin.camera.R;

public class AlbumLoadingLayout extends RelativeLayout {

    private LinearLayout loadingLayout;
    private TextView typeText;
    private ImageView typeImage;
    private RelativeLayout typeLayout;
    private TextView refreshText;

    /**
     * Last state given to setLoadingType, or NONE after hide; it starts as NOT_CONNECT because
     * initView sets that.
     */
    private TYPE loadingType;
    /**
     * Package-private and may be null; it is read at click time, so it can be set or replaced at
     * any point.
     */
    View.OnClickListener clickListener;

    public AlbumLoadingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumLoadingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.album_loading_layout, this);
        loadingLayout = (LinearLayout) view.findViewById(R.id.llLoading);
        // Returning true consumes each touch on the loading indicator, so taps while loading stop
        // there instead of being passed on.
        loadingLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return true;
            }
        });

        typeLayout = (RelativeLayout) view.findViewById(R.id.rlType);
        typeText = (TextView) view.findViewById(R.id.tvType);
        refreshText = (TextView) view.findViewById(R.id.tvRefresh);
        // Looked up on this rather than on view; the two are the same object since the layout was
        // inflated into this.
        typeImage = (ImageView) findViewById(R.id.ivType);
        refreshText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });

        // The layout starts visible in the not-connected state until its owner picks another.
        setLoadingType(TYPE.NOT_CONNECT);
    }

    public void hide() {
        loadingType = TYPE.NONE;
        setVisibility(GONE);
    }

    public TYPE getLoadingType() {
        return loadingType;
    }

    /**
     * The layout is made visible first, and each branch sets all three child visibilities, so the
     * result does not depend on the previous type. NONE matches no branch, so passing it here
     * shows the layout while the children keep whatever the previous type set; hide() is what
     * pairs NONE with a hidden layout.
     */
    public void setLoadingType(TYPE type) {
        loadingType = type;
        setVisibility(VISIBLE);

        // The message text and image are left unchanged here, since their container is hidden.
        if (type == TYPE.LOADING) {
            typeLayout.setVisibility(GONE);
            loadingLayout.setVisibility(VISIBLE);
            refreshText.setVisibility(GONE);
        } else if (type == TYPE.RECORDING) {
            typeText.setText(R.string.camera_album_recording);
            typeImage.setImageResource(R.drawable.default_album_recording);
            loadingLayout.setVisibility(GONE);
            refreshText.setVisibility(GONE);
            typeLayout.setVisibility(VISIBLE);
        } else if (type == TYPE.NOT_CONNECT) {
            typeText.setText(R.string.camera_album_not_connect);
            typeImage.setImageResource(R.drawable.default_album_not_connect);
            loadingLayout.setVisibility(GONE);
            refreshText.setVisibility(GONE);
            typeLayout.setVisibility(VISIBLE);
        } else if (type == TYPE.NOT_CONNECT_FROM_PREVIEW) {
            typeText.setText(R.string.camera_album_not_connect);
            typeImage.setImageResource(R.drawable.default_album_not_connect);
            loadingLayout.setVisibility(GONE);
            refreshText.setVisibility(GONE);
            typeLayout.setVisibility(VISIBLE);
        } else if (type == TYPE.NO_PHOTO) {
            typeText.setText(R.string.camera_album_empty);
            typeImage.setImageResource(R.drawable.default_album_empty);
            loadingLayout.setVisibility(GONE);
            refreshText.setVisibility(GONE);
            typeLayout.setVisibility(VISIBLE);
        } else if (type == TYPE.NO_PHOTO_FROM_PREVIEW) {
            typeText.setText(R.string.camera_album_empty);
            typeImage.setImageResource(R.drawable.default_album_empty);
            loadingLayout.setVisibility(GONE);
            refreshText.setVisibility(GONE);
            typeLayout.setVisibility(VISIBLE);
        } else if (type == TYPE.NO_SDCARD) {
            typeText.setText(R.string.camera_album_no_sdcard);
            typeImage.setImageResource(R.drawable.default_album_no_sdcard);
            loadingLayout.setVisibility(GONE);
            refreshText.setVisibility(GONE);
            typeLayout.setVisibility(VISIBLE);
        } else if (type == TYPE.REFRESH) {
            typeText.setText(R.string.camera_album_need_refresh);
            typeImage.setImageResource(R.drawable.default_album_refresh);
            loadingLayout.setVisibility(GONE);
            refreshText.setVisibility(VISIBLE);
            typeLayout.setVisibility(VISIBLE);
        }
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public enum TYPE {
        NONE,                          // 隐藏
        LOADING,                       // 加载中
        RECORDING,                     // 录制中
        NOT_CONNECT,                   // 拍摄没有连接
        NOT_CONNECT_FROM_PREVIEW,      // 预览没有连接
        NO_PHOTO,                      // 拍摄页面没有图片
        NO_PHOTO_FROM_PREVIEW,         // 预览页面没有图片
        NO_SDCARD,                     // sdcard问题
        REFRESH                        // 刷新
    }
}
