// Host of the sample app: runs the real MainActivity under Robolectric against the key service
// stand-in, and plays the user and the device from lines typed on standard input. Started by
// run-app.sh; named so that surefire does not take it for a test.
package telnobex.jtsotsampleapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import keyservice.KeyServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * run() is the only test method, and it blocks on standard input until end of input or quit.
 * MainActivityTest imports the static helpers below, so changing them changes both this host and
 * the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityHost {
    static final String DEVICE = "356938035643809_310260000000000@";
    /**
     * Printed for an unknown command, and with the exception appended when any command throws.
     */
    static final String USAGE = "usage: token TEXT | url TEXT | interval N | file TEXT | press WORD | photo W H"
            + " | location LAT LON | wait N | show NAME | quit";

    /** Starts the stand-in, points the code at it, gives the device an IMEI and an IMSI, and starts the app. */
    static KeyServiceStub startDevice() throws Exception {
        KeyServiceStub stub = new KeyServiceStub(0, "stubs/server");
        // The three endpoints are set before startApp creates the activity, so they are in place
        // when it starts.
        System.setProperty("telnobex.servicepoint", stub.url("/gwp"));
        System.setProperty("telnobex.gmsservicepoint", stub.url("/gms"));
        System.setProperty("telnobex.sotservicepoint", stub.url("/sot"));
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(DEVICE.substring(0, 15));
        shadowOf(tm).setSubscriberId(DEVICE.substring(16, 31));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return stub;
    }

    /**
     * setup() takes the activity through create, start and resume, so the next line can read the
     * permission request it made. If it made none, request is null and the grant below throws.
     */
    static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The user allows all in the permission dialog.
        shadowOf(activity).getNextStartedActivityForResult();
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        return activity;
    }

    static File logs(String name) {
        return new File(Environment.getExternalStorageDirectory(), "TelnobexLogs/" + name);
    }

    static void press(Activity activity, String word) {
        find(activity.findViewById(android.R.id.content), word).performClick();
    }

    /**
     * Searches depth-first from the content root and returns the first Button, in child order,
     * whose text matches ignoring case. Otherwise it returns null, and then press throws
     * NullPointerException, which run() prints with the usage.
     */
    static Button find(View view, String word) {
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(word))
            return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button button = find(((ViewGroup) view).getChildAt(i), word);
            if (button != null)
                return button;
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The camera returns a picture to the app, after a press of its camera button if none was asked for. */
    static Bitmap photo(MainActivity activity, int width, int height) {
        // Uses a camera request the app has already made. Only when none is queued does it press
        // Photo and take the request that press started.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            press(activity, "Photo");
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        // The fixed opaque fill gives the same pixels on each run. MainActivityTest compresses the
        // returned bitmap itself to compare bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        // The picture goes back under the extra "data", where an image-capture activity returns
        // its thumbnail.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
        return bitmap;
    }

    static void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
    }

    static void waitFor(long seconds) {
        // idleFor moves the main looper's clock forward and runs each message that falls due, so
        // the app's timed work runs as if that many seconds had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void run() throws Exception {
        KeyServiceStub stub = startDevice();
        MainActivity activity = startApp();
        System.out.println("[app] started; permissions asked for and granted: "
                + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        AlertDialog shown = null;
        int logLines = 0;
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            // An empty line splits into one empty word, which falls to the default case and prints
            // the usage.
            String[] words = line.trim().split("\\s+");
            // rest is the line after the command word with inner spaces kept: "token  a b" gives
            // "a b".
            String rest = line.trim().substring(words[0].length()).trim();
            try {
                switch (words[0]) {
                    case "token": type(activity, R.id.editAPIToken, rest); break;
                    case "url": type(activity, R.id.editJTSOTURL, rest); break;
                    case "interval": type(activity, R.id.editLatLongCaptureFrequecy, rest); break;
                    case "file":
                        logs("").mkdirs();
                        Files.write(logs("Test.txt").toPath(), rest.getBytes());
                        break;
                    case "press": press(activity, rest); break;
                    // A missing or non-numeric argument throws here or on the next line, and the
                    // catch below reports it.
                    case "photo": photo(activity, Integer.parseInt(words[1]), Integer.parseInt(words[2])); break;
                    case "location": locate(Double.parseDouble(words[1]), Double.parseDouble(words[2])); break;
                    case "wait": waitFor(Long.parseLong(rest)); break;
                    case "show": System.out.println(new String(Files.readAllBytes(logs(rest).toPath()))); break;
                    default: System.out.println(USAGE);
                }
            } catch (Exception e) {
                System.out.println(USAGE + " (" + e + ")");
            }
            // shown remembers the dialog printed last, so a dialog that stays open is reported
            // once, not after every command.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != shown) {
                shown = dialog;
                System.out.println("[screen] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
            // logLines counts the log lines already echoed, so each pass prints only lines added
            // since. Until the file exists, nothing is printed.
            List<String> log = logs("TelnobexLogs.txt").exists() ? Files.readAllLines(logs("TelnobexLogs.txt").toPath()) : List.of();
            for (; logLines < log.size(); logLines++)
                System.out.println("[log] " + log.get(logLines));
        }
        stub.stop();
    }
}
