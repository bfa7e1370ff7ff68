/*
 * Shows the installed apps with checkboxes and lets the user toggle which ones are locked. Work
 * starts only after the fragment binds to LockService: the service's queryAppData callback
 * supplies the app list and the names already locked. The adapter is then built on the handler's
 * thread. Each tap flips the app's selected flag, adds or removes the package both in the local
 * list and in the service, and saves the full locked list. onDestroy drops the load listener and
 * unbinds.
 */
package com.lanvozo.lockapp;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.handmark.pulltorefresh.library.IndexableListView;
import com.lanvozo.adapter.ListAppAdapter;
import com.lanvozo.data.AppInformation;
import com.lanvozo.lockapp.listener.OnLoadAppInforListener;
import com.lanvozo.lockapp.service.LockService;
import com.lanvozo.util.Utilities;

import java.util.ArrayList;

public class FragmentListApplications extends Fragment {


    private static final String TAG = "FragmentListApplications";

    private IndexableListView mListApp;

    /**
     * Same list instance handed to the adapter, so changing an element's flag here is what the
     * adapter draws.
     */
    private ArrayList<AppInformation> mListtAppInfor = new ArrayList<AppInformation>();

    private ListAppAdapter mListAppAdapter;

    private LockService mService;

    /**
     * Created with the fragment, so posted runnables run on the looper of the thread that built
     * it.
     */
    private Handler mHandler = new Handler();

    private FrameLayout mFrmPrg;

    public final static String LIST_SELECTED_KEY = "list_selected";

    /**
     * Package names of locked apps. It is kept in step with each AppInformation's selected flag by
     * the click handler.
     */
    private ArrayList<String> mListSelected;

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.list_app_layout, container, false);
        mListSelected = new ArrayList<String>();
        Intent serviceIntent = new Intent(getActivity(), LockService.class);
        // The binding is released in onDestroy. Views are not looked up here but in init, after
        // the service connects.
        getActivity().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        return rootView;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LockService.LocalBinder binder = (LockService.LocalBinder) service;
            Log.v(TAG, "service connected");
            mService = binder.getService();
            // init needs mService, so it runs only after the binder has been received.
            init();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

    };

    private void init() {
        mFrmPrg = (FrameLayout) rootView.findViewById(R.id.fr_prg);
        mListApp = (IndexableListView) rootView.findViewById(R.id.lv_app);
        mFrmPrg.setVisibility(View.VISIBLE);
        mService.queryAppData(new OnLoadAppInforListener() {

            @Override
            public void onLoadSucessFully(ArrayList<AppInformation> listAppInformation, ArrayList<String> listAppLocked) {
                // The lists are cleared before being refilled, so a repeated callback replaces the
                // contents rather than appending to them.
                mFrmPrg.setVisibility(View.GONE);
                mListSelected.clear();
                mListSelected.addAll(listAppLocked);
                mListtAppInfor.clear();
                mListtAppInfor.addAll(listAppInformation);

                // The adapter and click listener are set up inside a posted runnable, so they run
                // on the handler's thread rather than the callback's.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Log.v(TAG, "activity =" + getActivity() + "listappinfor = " + String.valueOf(mListtAppInfor));
                        // The adapter indexes letters from the list as it is now, which is why it
                        // is rebuilt after each load instead of being reused.
                        mListAppAdapter = new ListAppAdapter(getActivity(), 0, mListtAppInfor);
                        mListApp.setAdapter(mListAppAdapter);
                        mListAppAdapter.notifyDataSetChanged();
                        mListApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                                // The flag flip and the membership test below must agree. A
                                // package already in mListSelected is unlocked; otherwise it is
                                // locked.
                                mListtAppInfor.get(position).setIsSelected(!mListtAppInfor.get(position).isIsSelected());
                                String packageName = mListtAppInfor.get(position).packageName;
                                if (mListSelected.contains(packageName)) {
                                    mListSelected.remove(packageName);
                                    mService.removeLockApp(packageName);
                                } else {
                                    mListSelected.add(packageName);
                                    mService.addLockApp(packageName);
                                }
                                // The whole list is saved after every tap, not just the change.
                                updateListAppSharedPreferences();
                                // Rebinds the tapped row into the same view, so its checkbox shows
                                // the new flag without refreshing the whole list.
                                parent.getAdapter().getView(position, view, mListApp);
                            }
                        });
                    }
                });
            }

        });
    }

    public void updateListAppSharedPreferences() {
        Log.v(TAG, "save list " + mListSelected);
        Utilities.saveListAppLocked(getActivity(), mListSelected);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "ondestroy");
        if (mService != null) {
            // Clears the listener registered by queryAppData so the service stops calling back
            // into this fragment.
            mService.unRegisOnLoaddAppInforListener();
        }
        getActivity().unbindService(mServiceConnection);
        super.onDestroy();
    }

}
