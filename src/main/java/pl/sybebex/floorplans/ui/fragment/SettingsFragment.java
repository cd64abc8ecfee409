/*
 * Builds the settings screen: each control is loaded from LocalStorage and written back when the
 * user changes it. The controls cover showing parking floors, showing cameras, push agreement,
 * sound and the start page. Swiping in SwipeActivity's pager is turned off while the view is built
 * and back on in onDestroy.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.utils.LocalStorage;

public class SettingsFragment extends BaseRootFragment {
    private final static String TAG = SettingsFragment.class.getSimpleName();
    private CheckBox checkboxParking;
    private CheckBox mCheckBoxSound;
    private RadioGroup radioGroup;
    private CheckBox mCheckBoxCamera;
    private CheckBox mCheckBoxPush;

    /**
     * Preference key for the start page, stored as the 1-based position of the checked radio
     * button.
     */
    public static final String START_PAGE = "pl.sybebex.floorplans.startPage";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentTitle = R.string.settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings,
                container, false);
        ((SwipeActivity) getActivity()).getPager().setPagingEnabled(false);
        ((BaseActionBarActivity) getActivity()).setActionBarTitle(getActivity()
                .getString(R.string.settings), false);

        radioGroup = (RadioGroup)  view.findViewById(R.id.radioGroup);
        checkboxParking= (CheckBox) view.findViewById(R.id.checkBoxParking);
        mCheckBoxPush = (CheckBox) view.findViewById(R.id.checkBoxPush);
        mCheckBoxSound = (CheckBox) view.findViewById(R.id.checkBoxSound);
        mCheckBoxCamera = (CheckBox) view.findViewById(R.id.checkBoxCameras);

        /* show floor with parking*/
        boolean flag = LocalStorage.getShowParking(getActivity());
        checkboxParking.setChecked(flag);
        // Click listeners are used rather than checked-change listeners, so the setChecked calls
        // during setup write nothing back to storage.
        checkboxParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalStorage.storeShowParking(getActivity(),((CheckBox) v).isChecked());
            }
        });
        boolean flagCam = LocalStorage.getShowCamera(getActivity());
        mCheckBoxCamera.setChecked(flagCam);
        mCheckBoxCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalStorage.storeShowCamera(getActivity(),((CheckBox) v).isChecked());
            }
        });

        /* agree for used push notification*/
        mCheckBoxPush.setChecked(LocalStorage.getBooleanSharedPreferences(getActivity(), SwipeActivity.GCM_AGREEMENT));
        // Unchecking also sends ACTION_DELETE_REG_ID with no extras.
        mCheckBoxPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking stores GCM_AGREEMENT true. Unchecking stores it false and asks the
                // server to delete the registration (Network/deleteRegId).
                if (((CheckBox) v).isChecked()) {
                    LocalStorage.writeBooleanSharedPreferences(getActivity(),SwipeActivity.GCM_AGREEMENT, true);
                } else {
                    LocalStorage.writeBooleanSharedPreferences(getActivity(),SwipeActivity.GCM_AGREEMENT, false);
                    NetworkIntentService.commandDispatcher(getActivity(), NetworkIntentService.ACTION_DELETE_REG_ID,null);
               }
            }
        });

        /* sound */
        mCheckBoxSound.setChecked(LocalStorage.getBooleanDefaultTrueSharedPreferences(getActivity(),SwipeActivity.SOUND_AGREEMENT));
        // Sound counts as on when no value has been stored yet, because it is read with the
        // default-true getter.
        mCheckBoxSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    LocalStorage.writeBooleanSharedPreferences(getActivity(),SwipeActivity.SOUND_AGREEMENT, true);
                } else {
                    LocalStorage.writeBooleanSharedPreferences(getActivity(),SwipeActivity.SOUND_AGREEMENT, false);
                }
            }
        });
        /* startpage */
        int value = LocalStorage.getIntDefaultSharedPreferences(getActivity(), SettingsFragment.START_PAGE,1);
        // The stored value is 1-based. The default of 1 checks the first button, and a stored 3
        // checks the button at index 2.
        radioGroup.check(radioGroup.getChildAt(value - 1).getId());

        // The listener is attached after the initial check, so restoring the saved page does not
        // write it back. Adding 1 keeps the stored value 1-based; for example, the third button
        // has index 2 and stores 3.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = group.findViewById(checkedId);
                int radioId = group.indexOfChild(radioButton);

                LocalStorage.writeIntSharedPreferences(getActivity(),SettingsFragment.START_PAGE, radioId+1);
            }
        });

        return view;
    }


    /**
     * Gives swiping back to SwipeActivity's pager, which onCreateView disabled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((SwipeActivity) getActivity()).getPager().setPagingEnabled(true);

    }


    @Override
    public void onStart() {
        // Reports the settings screen to analytics each time the fragment starts.
        super.onStart();
        ((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_settings));
    }

}
