/*
 * Name and jump URL set once in the constructor; BigViewFactory uses the name both as the button
 * label and as the action-map key.
 */
package sdk.tfun.com.shwebview.view;

/**
 * 悬浮窗菜单中的一项
 */
public class FloatItem {
    private String name;
    private String jumpUrl;

    public FloatItem(String name, String jumpUrl) {
        this.name = name;
        this.jumpUrl = jumpUrl;
    }

    public String getName() {
        return name;
    }
}
