/*
 * Builds the expanded floating-menu view: loadViews inflates the big_view layout and appends one
 * Button per FloatItem, labelled with the item's name. A click looks that name up in the action
 * map and hands the result to the listener, so the item list must be set before loadViews, while
 * the map and listener only need to be set before a click. getInstance keeps one shared factory
 * and rebinds it to the latest Activity, so settings made by one caller remain for the next.
 */
package sdk.tfun.com.shwebview.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdk.tfun.com.shwebview.utils.ResourceUtil;

/**
 * 创建悬浮窗展开后的菜单：收起按钮 btn_big 加上每一项一个按钮
 */
public class BigViewFactory {
    private static BigViewFactory sFactory;
    private Activity mActivity;
    private List<FloatItem> mItemList = new ArrayList<>();
    private Map<String, String> mItemAction = new HashMap<>();
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void click(String action);
    }

    public static BigViewFactory getInstance(Activity activity) {
        if (sFactory == null) {
            sFactory = new BigViewFactory();
        }
        sFactory.mActivity = activity;
        return sFactory;
    }

    public void setItemList(List<FloatItem> itemList) {
        this.mItemList = itemList;
    }

    public void setItemAction(Map<String, String> itemAction) {
        this.mItemAction = itemAction;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public View loadViews() {
        ViewGroup bigView = (ViewGroup) LayoutInflater.from(mActivity).inflate(ResourceUtil.getLayoutId(mActivity, "big_view"), null);
        for (FloatItem item : mItemList) {
            final String name = item.getName();
            Button button = new Button(mActivity);
            button.setText(name);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 监听在 loadViews 之后才设置，所以点击时再读取
                    if (mOnItemClickListener != null) {
                        // A name missing from the action map passes null to the listener, and two
                        // items with the same name share one action.
                        mOnItemClickListener.click(mItemAction.get(name));
                    }
                }
            });
            bigView.addView(button);
        }
        return bigView;
    }
}
