/*
 * Gives subclasses a per-activity loader overlay manager, a connectivity check, string lookup
 * through the shared Application, and a list of fragment animation ids. getLoaderView creates one
 * LoaderViewManager per activity on first use, but returns a do-nothing STUB once the activity is
 * finishing. finish() dismisses every open loader before finishing. LoaderViewManager keeps tag
 * and HUD pairs in a list: show posts HUD creation to the main thread after dismissing the first
 * HUD with the same tag, hide and hideAll dismiss and remove entries, and isShowing searches by
 * tag. onResume reports app activation to the Facebook events logger.
 */
package com.peldafen.passenger.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.peldafen.passenger.R;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {
    /**
     * Holds four animation resource ids in the order enter, exit, enter-backstack, exit-backstack;
     * it is filled in onCreate and is null before that.
     */
    public ArrayList animlist;

    @Override
    public void finish() {
        // On a first call isFinishing is still false here, so this reaches the real manager rather
        // than the stub, and HUD windows are dismissed before the activity goes away.
        getLoaderView().hideAll();
        super.finish();
    }

    public ILoaderViewManager getLoaderView(){
        // Once the activity is finishing, callers get the no-op STUB, so late show or hide calls
        // never create a HUD on a dying window and need no null checks.
        if(isFinishing()){
            return LoaderViewManager.STUB;
        }
        if(mLoaderViewManager == null){
            mLoaderViewManager = new BaseActivity.LoaderViewManager(this);
        }
        return mLoaderViewManager;
    }

    public String getString(String key) {
        return Application.getSharedInstance().getString(key);
    }

    public GoogleApiClient getGoogleApiClient() {
        return null;
    }

    /**
     * Returns false when there is no active network, and true while it is connected or still
     * connecting.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        animlist = new ArrayList();
        animlist.add(R.anim.fragment_enter);
        animlist.add(R.anim.fragment_exit);
        animlist.add(R.anim.fragment_enter_backstack);
        animlist.add(R.anim.fragment_exit_backstack);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
    }

    private LoaderViewManager mLoaderViewManager;

    public static class LoaderViewManager implements ILoaderViewManager {
        ArrayList<Pair<String,KProgressHUD>> loaders = new ArrayList<>();

        /**
         * Default half-transparent black; the constructor always replaces it.
         */
        protected int windowColor = 0x80000000;

        static ILoaderViewManager STUB = new ILoaderViewManager() {
            @Override
            public void show(String tag, String message) {
                // do nothing
            }

            @Override
            public void hide(String tag) {
                // do nothing
            }

            @Override
            public void hideAll() {
                // do nothing
            }

            @Override
            public boolean isShowing(String tag) {
                return false;
            }
        };

        private final BaseActivity activity;

        LoaderViewManager(BaseActivity activity) {
            this.activity = activity;

            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            this.windowColor = activity.getResources().getColor(R.color.black);
            // Keeps the RGB part of the black resource and forces alpha to 0xD0 (208 of 255); for
            // 0xFF000000 the mask gives 0x00000000 and the OR gives 0xD0000000.
            this.windowColor &= 0x00FFFFFF;
            this.windowColor |= 0xD0000000;
        }

        public int getWindowColor() {
            return this.windowColor;
        }

        @Override
        public void show(final String tag, final String message) {
            // Both the removal of the old HUD and the creation of the new one run inside the same
            // posted task, so two shows with one tag are handled in order and the second replaces
            // the first.
            BackgroundExecutor.executeOnMainThread(() -> {
                hide(tag);

                KProgressHUD hudBuilder = KProgressHUD.create(activity)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

                if(message != null) {
                    hudBuilder.setLabel(message);
                }

                hudBuilder
                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setWindowColor(this.windowColor)
                        .setDimAmount(0.5f);

                KProgressHUD newHud = hudBuilder.show();

                loaders.add(new Pair(tag, newHud));
            });
        }

        @Override
        public void hide(String tag) {
            // Only the first entry with a matching tag is dismissed, and it is removed after the
            // loop so the list is not changed while being iterated.
            Pair<String,KProgressHUD> foundHud = null;
            for (Pair<String,KProgressHUD> loader:loaders) {
                // Matching calls equals on the stored tag, so stored tags are expected to be
                // non-null.
                if(loader.first.equals(tag)) {
                    foundHud = loader;
                    foundHud.second.dismiss();
                    break;
                }
            }
            if(foundHud != null) {
                loaders.remove(foundHud);
            }
        }

        @Override
        public void hideAll() {
            // Dismisses every HUD, then empties the list so later isShowing calls return false.
            for (Pair<String,KProgressHUD> loader : loaders){
                loader.second.dismiss();
            }
            loaders.clear();
        }

        /**
         * Counts only entries already added; a show still waiting in the main-thread queue is not
         * yet reported.
         */
        public boolean isShowing(String tag) {
            for (Pair<String,KProgressHUD> loader:loaders) {
                if(loader.first.equals(tag)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Implemented by LoaderViewManager and by the no-op STUB returned for finishing activities.
     */
    public interface ILoaderViewManager {
        void show(String tag, String message);
        void hide(String tag);
        void hideAll();
        boolean isShowing(String tag);
    }


}
