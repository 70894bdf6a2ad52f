/*
 * Harness that links the game-side AndroidAdProcessClient to AndroidAdProcessService inside one
 * Robolectric process. The constructor creates the service, wraps its binder in a relay that runs
 * on the main looper, and registers the relay as the binder returned when the game binds the
 * service. start, openHost and openPage walk a rewarded ad from the client's start to the host
 * activity and then the ad SDK's page. Each of them idles the main looper so that posted work
 * runs. flags and error read numeric fields from the client's state JSON.
 */
package com.syvalio.supermarketmulti.ads;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.tapsdk.tapad.group.ads.RewardPageActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Joins the game side and the ad service in one Robolectric process. Its binder stands between
 * them and gives each side its own pid: the request's originPid and every reply's childPid are
 * rewritten, because both sides refuse a peer in their own process.
 */
final class AdProcessBridge {
    /**
     * Two distinct pids are written into messages, so each side sees a peer other than itself.
     */
    static final int GAME_PID = 4101, AD_PID = 4102;
    /**
     * These ids are passed to startWithReceipt. RewardedAdFlowTest expects SPACE_ID to follow the
     * context in the stored receipt.
     */
    static final long MEDIA_ID = 1001L, SPACE_ID = 2002L;
    /**
     * The 32-character receipt id. It is the first field of the context and the name of the
     * journal file.
     */
    static final String ID = "0123456789abcdef0123456789abcdef";
    static final String OWNER = "a".repeat(64), REWARD = "b".repeat(64);
    /**
     * Seven fields joined by '|': id, owner, reward, two more fixed-length fields, then 1 and 3.
     * AndroidAdProcessClientTest shows that the client refuses the context when the last field is
     * 4.
     */
    static final String RECEIPT_CONTEXT =
            ID + "|" + OWNER + "|" + REWARD + "|" + "c".repeat(64) + "|" + "d".repeat(32) + "|1|3";

    /**
     * A plain Activity serves as the game side. Its application receives the bind redirection set
     * up below.
     */
    final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    AdProcessBridge() {
        AndroidAdProcessService service =
                Robolectric.buildService(AndroidAdProcessService.class).create().get();
        // Calls onBind directly to get the service's own Messenger binder, which the relay
        // forwards to.
        Messenger child = new Messenger(service.onBind(new Intent()));
        // Because the relay handles messages on the main looper, a message reaches the service
        // only when a test idles the looper.
        Messenger bridge = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message message) {
                // The incoming message is recycled after handleMessage returns, so a copy is
                // forwarded. The copy also carries its own data Bundle, so edits to it leave the
                // original untouched.
                Message copy = Message.obtain(message);
                Bundle data = copy.getData();
                // Only START carries originPid and a reply receiver; every other message passes
                // through unchanged.
                if (message.what == AndroidAdProcessProtocol.START) {
                    // In this single process the real pid would equal the service's, so it is
                    // overwritten.
                    data.putInt("originPid", GAME_PID);
                    ResultReceiver client = data.getParcelable("receiver", ResultReceiver.class);
                    // Wraps the client's receiver so that childPid is rewritten in every reply
                    // before delivery. A null reply is forwarded as null.
                    data.putParcelable("receiver", new ResultReceiver(null) {
                        @Override protected void onReceiveResult(int code, Bundle reply) {
                            if (reply != null) reply.putInt("childPid", AD_PID);
                            client.send(code, reply);
                        }
                    });
                }
                // A RemoteException cannot be recovered from in a test, so it fails the test.
                try { child.send(copy); } catch (RemoteException e) { throw new AssertionError(e); }
            }
        });
        // From here on, binding AndroidAdProcessService from this application returns the relay
        // instead of the service's own binder.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(game, AndroidAdProcessService.class), bridge.getBinder());
    }

    /**
     * Starts an ad with the fixed ids and context, then idles once so that the bind and the START
     * message are processed. The returned token is 0 when the client refuses.
     */
    int start() {
        int token = AndroidAdProcessClient.startWithReceipt(
                game, MEDIA_ID, "supermarket", "reward-key", SPACE_ID, RECEIPT_CONTEXT);
        idle(0);
        return token;
    }

    /** The placeholder page the client asked for, created in the ad "process". */
    ActivityController<AndroidAdHostActivity> openHost() {
        // Builds the host activity from the intent the client started, so the host receives the
        // client's extras.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<AndroidAdHostActivity> host =
                Robolectric.buildActivity(AndroidAdHostActivity.class, intent).setup();
        idle(0);
        return host;
    }

    /** The ad SDK's page, which the loaded ad started from the host page. */
    static ActivityController<RewardPageActivity> openPage(ActivityController<AndroidAdHostActivity> host) {
        // Takes the intent that the loaded ad started from the host page.
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        ActivityController<RewardPageActivity> page =
                Robolectric.buildActivity(RewardPageActivity.class, intent).setup();
        idle(0);
        return page;
    }

    /**
     * idleFor moves the clock forward by millis and runs the tasks that fall due. idle() then runs
     * whatever is due at the new time, so idle(0) only drains the work already queued.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For example, state JSON containing "flags":191 gives 191.
     */
    static int flags(int token) { return field(token, "flags"); }

    static int error(int token) { return field(token, "error"); }

    private static int field(int token, String name) {
        // Matches "name": followed by an integer that may be negative, so "error":-3 gives -3.
        // Only the first match counts.
        Matcher value = Pattern.compile("\"" + name + "\":(-?\\d+)")
                .matcher(AndroidAdProcessClient.readState(token));
        // A missing field fails the test, and the failure names the field.
        if (!value.find()) throw new AssertionError(name);
        return Integer.parseInt(value.group(1));
    }

    /**
     * Robolectric's ResultReceiver shadow calls onReceiveResult on the receiver itself, so a
     * receiver read back from a Parcel (a plain framework one) would drop every result. This one
     * runs the framework's send, which forwards to the original receiver.
     */
    @Implements(ResultReceiver.class)
    public static final class DeliveringResultReceiver {
        /**
         * Robolectric injects the ResultReceiver that this shadow belongs to.
         */
        @RealObject private ResultReceiver real;

        @Implementation protected void send(int code, Bundle data) {
            reflector(Framework.class, real).send(code, data);
        }

        /**
         * Binds this interface to ResultReceiver so the reflector can reach its unshadowed
         * methods.
         */
        @ForType(ResultReceiver.class)
        interface Framework {
            @Direct void send(int code, Bundle data);
        }
    }
}
