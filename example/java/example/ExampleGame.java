// Example host: a game's part and no more. Robolectric is the Android host here, so this runs as
// a JUnit class: `mvn -B -ntp test -Dtest=ExampleGame`. It starts the stand-in servers, lets the
// game call the SDK, launches the login screen that login() asked Android for, and prints it.
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.activity.YdPay;
import com.bravitor.account.listener.YDAccountCallback;
import com.bravitor.account.listener.YDAccountModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import sdkstub.SdkStubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric, so the Android classes that the game and the SDK touch work inside a
 * plain JUnit run. The single test method drives the whole flow and prints what it sees.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * Plays the part of the game's own activity. Its onCreate initialises YdPay and calls login
     * with the same app id and key that the server is started with.
     */
    public static class GameActivity extends Activity {
        /**
         * Set from the callback and polled by run(). It is volatile so the polling loop sees a
         * write made on whatever thread delivers the callback.
         */
        static volatile boolean answered;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            YdPay.getInstance().init(this, "A1", "K1");
            LoginSDKActivity.login(this, "A1", "K1", new YDAccountCallback() {
                @Override
                public void onSuccess(int type, YDAccountModel account) {
                    System.out.println("game got onSuccess(type " + type + ", " + account + ")");
                    // Only a type-0 success ends the wait. A quick register reports type 3 first
                    // and type 0 only once the player is logged in, so stopping on type 3 would
                    // end the loop early.
                    answered = type == 0;
                }

                @Override
                public void onError(int type, int code, String message) {
                    System.out.println("game got onError(type " + type + ", " + code + ", " + message + ")");
                    // Any error ends the wait as well, so a failed request does not leave the loop
                    // idling to its limit.
                    answered = true;
                }

                @Override
                public void onCancel() {
                    // A cancel leaves answered false, so the loop runs on until its limit.
                    System.out.println("game got onCancel()");
                }
            });
        }
    }

    @Test
    public void run() throws Exception {
        // Maps app id A1 to key K1, matching what onCreate passes. The test suite passes true for
        // the flag when the server must ask for a real name.
        SdkStubServer.start(Collections.singletonMap("A1", "K1"), false);
        try {
            Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            // Robolectric records the intent that login() started instead of launching it, so the
            // screen is built from that same intent on the next line.
            Intent asked = shadowOf(game).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(LoginSDKActivity.class, asked).setup().get();
            System.out.println("== The login screen shows ==");
            // Walks the screen's whole view tree from the decor view down.
            print(screen.getWindow().getDecorView(), null);

            System.out.println("== The player taps the quick register button ==");
            for (View button : screen.getWindow().getDecorView().getTouchables()) {
                // getText returns a CharSequence, hence contentEquals. Every touchable Button with
                // that label gets clicked.
                if (button instanceof Button && "快速注册".contentEquals(((Button) button).getText())) {
                    button.performClick();
                }
            }
            // At most 500 rounds of 20 ms, about ten seconds. When the rounds run out the loop
            // simply ends and the finally block stops the server, without failing the run.
            for (int i = 0; i < 500 && !GameActivity.answered; i++) {
                // Idling runs the main looper's queued tasks, which is where replies from the
                // server reach the callback. The sleep gives the server time to answer.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            // In finally so the server is stopped even when building an activity or clicking
            // throws.
            SdkStubServer.stop();
        }
    }

    /**
     * Prints one line per visible field, button or non-empty text, depth first. A view that is not
     * VISIBLE is skipped together with all its children, because the return comes before the
     * recursion.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button both extend TextView, so they are tested first. In the other order
        // every field and button would print as plain text.
        if (view instanceof EditText) {
            System.out.println("  [field] " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
        } else if (view instanceof Button) {
            System.out.println("  [button] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText() + (view.isClickable() ? "  (link)" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
