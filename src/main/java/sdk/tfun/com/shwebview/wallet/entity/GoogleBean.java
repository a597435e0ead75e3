/*
 * Mutable data holder filled field by field through setters; nothing is validated, and unset
 * fields stay null for strings and 0 for ints.
 */
package sdk.tfun.com.shwebview.wallet.entity;

/**
 * google_wallet.php 返回的钱包参数
 */
public class GoogleBean {
    private String downloadurl;
    private String name;
    private String packageName;
    private int tapfunSwitch;
    private String wallet_package_name;
    private int game_switch;
    // 钱包要求的最低版本号，JsonUtil 以 game_version_code 写入
    private int versionCode;
    private String game_url;

    public String getDownloadurl() {
        return downloadurl;
    }

    public void setDownloadurl(String downloadurl) {
        this.downloadurl = downloadurl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Returns the stored int unchanged; it is not converted to a boolean, so callers compare the
     * value themselves.
     */
    public int isTapfunSwitch() {
        return tapfunSwitch;
    }

    public void setTapfunSwitch(int tapfunSwitch) {
        this.tapfunSwitch = tapfunSwitch;
    }

    public String getWallet_package_name() {
        return wallet_package_name;
    }

    public void setWallet_package_name(String wallet_package_name) {
        this.wallet_package_name = wallet_package_name;
    }

    public void setGame_switch(int game_switch) {
        this.game_switch = game_switch;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Writes versionCode, the same field getVersionCode returns, even though the setter and getter
     * names differ.
     */
    public void setGameVersionCode(int gameVersionCode) {
        this.versionCode = gameVersionCode;
    }

    public void setGame_url(String game_url) {
        this.game_url = game_url;
    }
}
