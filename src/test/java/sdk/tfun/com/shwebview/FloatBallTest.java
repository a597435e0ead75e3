/*
 * Robolectric tests of the floating ball and its menu, driven through the test server shared via
 * SdkTestBase. Each test sets the server's float item list, starts the float service, and then
 * reads private fields of the PopWindowManager that service holds by reflection. The first test
 * covers the full menu, opening an item's page, the ball returning after the menu closes, and
 * dropping the ball on the close bar. The second covers one item, two items, and lists that
 * produce no ball. restoreItems puts the server's default list back after each test, because other
 * test classes use the same server.
 */
package sdk.tfun.com.shwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import sdk.tfun.com.shwebview.service.FloatViewService;
import sdk.tfun.com.shwebview.utils.CommonUtils;
import sdk.tfun.com.shwebview.view.PopWindowManager;
import sdk.tfun.com.shwebview.view.SHWebViewActivity;

public class FloatBallTest extends SdkTestBase {
    private Object manager;
    /**
     * Taken when the test instance is built, before any test edits the list, so it holds the
     * server's default items.
     */
    private final List<String> defaultItems = new ArrayList<>(server.floatItems);

    /** The server is shared by all test classes: its own items come back. */
    @After
    public void restoreItems() {
        server.floatItems.clear();
        server.floatItems.addAll(defaultItems);
    }

    /**
     * Reads a private field of the captured manager; showBall must have run first, since manager
     * is null until then.
     */
    Object field(String name) throws Exception {
        Field field = manager.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(manager);
    }

    /** Logs in as the game does and waits for the float_ball_init.php answer. */
    void showBall(String... items) throws Exception {
        server.floatItems.clear();
        server.floatItems.addAll(Arrays.asList(items));
        // The game starts once per test; later showBall calls in the same test only start the
        // float service again.
        if (game == null) {
            startGame();
        }
        // Cleared so the wait below matches the float_ball_init.php request made by this call and
        // not an earlier one.
        server.calls.clear();
        SHSDK.createFloatViewService();
        assertEquals(FloatViewService.class.getName(), shadowOf(game).getNextStartedService().getComponent().getClassName());
        // The service keeps its manager in a static field, which is why get is called with null.
        Field field = FloatViewService.class.getDeclaredField("sPopWindowManager");
        field.setAccessible(true);
        manager = field.get(null);
        // await blocks until the server records the float_ball_init.php call, and finishRequests
        // follows before any field is read.
        await(() -> server.last("float_ball_init.php") != null);
        finishRequests();
    }

    List<String> menuItems() throws Exception {
        List<String> names = new ArrayList<>();
        // Collects the label of every child of the expanded menu view in child order; a child that
        // is not a Button would make the cast throw.
        ViewGroup bigView = (ViewGroup) field("mBigView");
        for (int i = 0; i < bigView.getChildCount(); i++) {
            names.add(((Button) bigView.getChildAt(i)).getText().toString());
        }
        return names;
    }

    void touch(View view, int action, float x, float y) {
        // A single-pointer event whose down time and event time are both now, with no meta state,
        // dispatched straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void ballOpensTheMenuItemsOpenTheirPageAndTheBallCanBeDroppedOnTheCloseBar() throws Exception {
        showBall(defaultItems.toArray(new String[0]));
        PopupWindow ball = (PopupWindow) field("mPopupFloatBall");
        assertTrue(ball.isShowing());
        assertEquals(Arrays.asList("Hide", "Account", "Help", "FB fans", "News", "Recharge"), menuItems());

        Button small = (Button) field("btn_small");
        small.performClick();
        PopupWindow menu = (PopupWindow) field("mPopupFloatMenu");
        assertTrue(menu.isShowing());
        // With the default items the menu takes the BIG_VIEW4_WIDTH width, while the two-item menu
        // in the next test is 180 dp wide.
        assertEquals(CommonUtils.dip2px(game, PopWindowManager.BIG_VIEW4_WIDTH), menu.getWidth());
        ((ViewGroup) field("mBigView")).getChildAt(4).performClick();
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(SHWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:" + server.port() + "/page/icon_msg.html", page.getStringExtra("url"));
        // Opening an item's page also closes the menu.
        assertFalse(menu.isShowing());

        // After 2.6 seconds the ball shows again with its x at minus half of 50 dp in pixels, for
        // example -50 when 50 dp is 100 px; the delta of 0.5 absorbs rounding.
        idleFor(2600);
        assertTrue(ball.isShowing());
        assertEquals(-CommonUtils.dip2px(game, 50) / 2, ((View) field("mSmallView")).getX(), 0.5);

        // After a long click the drag goes from (5, 5) to height - 115 px; the asserts require
        // that point to count as the close bar, so the ball hides and isRemoved becomes true.
        int height = CommonUtils.getDeviceHeight(game);
        small.performLongClick();
        touch(small, MotionEvent.ACTION_DOWN, 5, 5);
        idleFor(0);
        touch(small, MotionEvent.ACTION_MOVE, 15, height - 115);
        touch(small, MotionEvent.ACTION_UP, 15, height - 115);
        assertFalse(ball.isShowing());
        assertTrue((Boolean) field("isRemoved"));
    }

    @Test
    public void oneItemSwapsTheBallForTheMenuAndAnUnsetBallShowsNothing() throws Exception {
        // With a single item the ball's own popup swaps its content to the menu view instead of
        // creating mPopupFloatMenu, then swaps back to the small view within 4 seconds.
        showBall("icon_fb");
        PopupWindow ball = (PopupWindow) field("mPopupFloatBall");
        ((View) field("btn_small")).performClick();
        assertSame(field("mBigView"), ball.getContentView());
        assertTrue(ball.isShowing());
        assertNull(field("mPopupFloatMenu"));
        idleFor(4000);
        assertSame(field("mSmallView"), ball.getContentView());
        ((View) field("btn_small")).performClick();
        ((PopWindowManager) manager).dismiss();
        assertFalse(ball.isShowing());

        showBall("icon_msg", "icon_usr");
        // The server sends icon_msg before icon_usr, yet Account comes before News, and News opens
        // icon_msg.html in the first test, so the menu order does not follow the server's list.
        assertEquals(Arrays.asList("Hide", "Account", "News"), menuItems());
        ((View) field("btn_small")).performClick();
        assertEquals(CommonUtils.dip2px(game, 180), ((PopupWindow) field("mPopupFloatMenu")).getWidth());

        // An empty list and a list holding only icon_new both leave mPopupFloatBall null, so no
        // ball is created.
        showBall();
        assertNull(field("mPopupFloatBall"));
        showBall("icon_new");
        assertNull(field("mPopupFloatBall"));
    }
}
