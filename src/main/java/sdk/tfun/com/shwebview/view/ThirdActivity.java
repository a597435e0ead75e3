/*
 * Reuses SHWebViewActivity unchanged except for the extra key that holds the URL.
 */
package sdk.tfun.com.shwebview.view;

/**
 * 第三方支付页面，链接在 extra "thirdPayUrl" 中
 */
public class ThirdActivity extends SHWebViewActivity {

    @Override
    protected String getUrlKey() {
        return "thirdPayUrl";
    }
}
