package com.melrario.android;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseServer;
import com.google.firebase.provider.FirebaseInitProvider;
import com.melrario.standin.aws.AwsStandIn;
import com.melrario.standin.billing.StandInBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and the network around the app give it in a run: Google Play's billing service (the
 * stand-in, unpaid), the database stand-in on a free port, and time passing on the main looper.
 */
public class TestHost {

    private static DatabaseServer databaseServer;

    /**
     * Starts the database stand-in once per Robolectric sandbox (a test class with its own @Config
     * runs in another one, with stand-ins of its own) and points the app at it.
     */
    public static void startDatabase() throws Exception {
        if (databaseServer == null) {
            databaseServer = DatabaseServer.start(0);
        }
        System.setProperty("melrario.firebase.port", "" + databaseServer.getPort());
    }

    /** Binds the billing intent to the stand-in service, as a device with Google Play does. */
    public static void installBillingService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName(app, StandInBillingService.class),
                Robolectric.setupService(StandInBillingService.class).onBind(null));
    }

    /** Launches MainActivity as Android does (its manifest's providers first), on a device with Google Play. */
    public static MainActivity launch() {
        return launch(MainActivity.class, null).get();
    }

    /** Launches activity_ as launch() does, and hands back its controller. */
    private static <T extends MainActivity> ActivityController<T> launch(Class<T> activity_, Intent intent_) {
        createProviders();
        installBillingService();
        ActivityController<T> controller = Robolectric.buildActivity(activity_, intent_).setup();
        idle();
        return controller;
    }

    /** Creates the app's manifest providers, as Android does when the app starts. */
    public static void createProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melrario.android.firebaseinitprovider");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition_ holds, failing after timeoutMillis_. */
    public static void waitUntil(BooleanSupplier condition_, long timeoutMillis_) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis_;
        while (true) {
            idle();
            if (condition_.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Runs the services the app asked Android to start, as Android does. */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue; // a bind to another app's service
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
        idle();
    }

    /** Puts the device on a Wi-Fi network (Robolectric's device is on mobile data), before launch. */
    public static void joinWiFi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Stops the database stand-in; the app still points at its port, where nothing answers now. */
    public static void stopDatabase() {
        if (databaseServer != null) databaseServer.stop();
        databaseServer = null;
    }

    /** Launches activity_ as Android does, with the database stand-in running, and hands back its controller. */
    public static <T extends MainActivity> ActivityController<T> start(Class<T> activity_, Intent intent_) throws Exception {
        startDatabase();
        return launch(activity_, intent_);
    }

    /** A second phone in the same JVM: MainActivity with settings and files of its own. */
    public static class SecondPhone extends MainActivity {
        @Override
        protected void attachBaseContext(Context base_) {
            super.attachBaseContext(new OwnStorage(base_, "phone2"));
        }

        @Override
        public Context getApplicationContext() {
            return new OwnStorage(super.getApplicationContext(), "phone2");
        }
    }

    /** The settings and files of the phone named phone_, apart from those of the others. */
    public static class OwnStorage extends ContextWrapper {
        private final String phone;

        public OwnStorage(Context base_, String phone_) {
            super(base_);
            phone = phone_;
        }

        @Override
        public SharedPreferences getSharedPreferences(String name_, int mode_) {
            return super.getSharedPreferences(phone + "-" + name_, mode_);
        }

        @Override
        public File getFilesDir() {
            File dir = new File(super.getFilesDir(), phone);
            dir.mkdirs();
            return dir;
        }

        @Override
        public Context getApplicationContext() {
            return this;
        }
    }

    /** Runs the main looper for millis_, failing as soon as condition_ stops holding. */
    public static void holdsFor(BooleanSupplier condition_, long millis_) throws InterruptedException {
        long end = System.currentTimeMillis() + millis_;
        while (System.currentTimeMillis() < end) {
            idle();
            if (!condition_.getAsBoolean()) throw new AssertionError("stopped holding");
            Thread.sleep(20);
        }
    }

    private static AwsStandIn aws;

    /** Starts the AWS stand-in once per Robolectric sandbox, as startDatabase does, and points the app at it. */
    public static AwsStandIn startAws() throws Exception {
        if (aws == null) {
            aws = AwsStandIn.start(0);
        }
        System.setProperty("melrario.aws.endpoint", "http://127.0.0.1:" + aws.getPort());
        return aws;
    }

    /** Takes the device off Wi-Fi, onto mobile data. */
    public static void leaveWiFi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** MainActivity started as start() does, once its SDK has connected. */
    public static MainActivity startConnected() throws Exception {
        MainActivity activity = start(MainActivity.class, null).get();
        waitUntil(() -> activity.connected, 20000);
        return activity;
    }

    public static void click(MainActivity activity_, int id_) {
        activity_.findViewById(id_).performClick();
        idle();
    }

    public static void waitFor(MainActivity activity_, ViewManager.SCREEN screen_) throws Exception {
        waitUntil(() -> activity_.viewManager.getCurrentScreen() == screen_, 20000);
    }

    public static String text(MainActivity activity_, int id_) {
        return ((TextView) activity_.findViewById(id_)).getText().toString();
    }

    /** The texts shown in view_ and below it. */
    public static List<String> texts(View view_) {
        List<String> texts = new ArrayList<>();
        if (view_.isShown() && view_ instanceof TextView) texts.add(((TextView) view_).getText().toString());
        if (view_ instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view_).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view_).getChildAt(i)));
        }
        return texts;
    }

    /** The row of list_ showing a text with text_ in it, or null. */
    public static View row(ListView list_, String text_) {
        for (int i = 0; i < list_.getChildCount(); i++) {
            if (texts(list_.getChildAt(i)).stream().anyMatch(t -> t.contains(text_))) return list_.getChildAt(i);
        }
        return null;
    }

    /** Taps the row of list listId_ that row() finds for text_. */
    public static void tapRow(MainActivity activity_, int listId_, String text_) {
        idle();
        ListView list = activity_.findViewById(listId_);
        View row = row(list, text_);
        if (row == null) throw new AssertionError(text_ + " not listed");
        if (!row.performClick()) list.performItemClick(row, list.indexOfChild(row), 0);
        idle();
    }
}
