/*
 * Builds a debug screen in code for the beacon service. The screen has a service on/off switch,
 * controls for posting fake arrival, sighting and departure events, fields for the allowed trigger
 * count and period, and text views for trigger times, triggered action ids, in-range action ids
 * and a visit log. The fragment joins the event bus in onCreate. Its @Subscribe handlers refresh
 * the views when BeaconService events arrive, and each refresh rereads BeaconService's static
 * getters rather than using the event's payload. onActivityCreated fills the three lists once
 * after the views exist. The clear buttons post debug events and then reread the lists.
 */
package com.selbero.azimov.beacons;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovButton;
import com.selbero.azimov.view.AzimovTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Switch was added at this API level, and the screen uses it for the service toggle.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BeaconDebug_Fragment extends AzimovFragmentImpl{

    /**
     * Holds the visit log with the newest entry first; only the Clear button empties it.
     */
    private TextView mLogTV;
    private TextView mTriggeredActionIdsTV;
    private TextView mInRangeActionIdsTV;

    private TextView mTriggerTimesTV;


    @Subscribe
    public void onArrival(BeaconService.OnArrival onArrival) {
        logVisit("OnArrival:", onArrival.visit);
    }

    @Subscribe
    public void onReceivedSighting(BeaconService.OnReceivedSighting onReceivedSighting) {
        logVisit("OnReceivedSighting: ", onReceivedSighting.visit);
    }

    @Subscribe
    public void onDeparture(BeaconService.OnDeparture onDeparture) {
        logVisit("OnDeparture: ", onDeparture.visit);
    }

    private void logVisit(String title, BeaconVisit visit){
        // Prepends each entry and adds a blank line after it. After an arrival and then a
        // departure, the text reads "OnDeparture: …", a blank line, then "OnArrival:…".
        mLogTV.setText(title + visit + "\n\n" + mLogTV.getText());
    }

    @Subscribe
    public void onNewActionTriggered(BeaconService.OnNewActionTriggered onNewActionTriggered){
        // Ignores the event's contents and reloads the full list from BeaconService.
        setTriggeredActionIdsTV();
    }

    @Subscribe
    public void onInRangeBeaconActionsChanged(BeaconService.OnInRangeBeaconActionsChanged onInRangeBeaconActionsChanged){
        setInRangeActionIdsTV();
    }

    @Subscribe
    public void onNewTriggerTime(BeaconService.OnNewTriggerTime onNewTriggerTime){
        setTriggerTimesTV();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joining the bus here is what makes the @Subscribe handlers above eligible for posted
        // BeaconService events.
        registerForBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ScrollView takes a single direct child, so every section goes into one vertical
        // LinearLayout inside it.
        ScrollView scrollView = new ScrollView(getActivity());
        // 8dp converted to pixels and used as padding on all four sides.
        int pad = Util.dpToPixel(8);
        scrollView.setPadding(pad, pad, pad, pad);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layout);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Switch serviceSwitch = new Switch(getActivity());
        serviceSwitch.setText(R.string.beacon_debug_service);
        // Starts from the user-enabled state; toggling calls BeaconService.enable or disable
        // directly.
        serviceSwitch.setChecked(BeaconService.isUserEnabled());
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    BeaconService.enable();
                } else {
                    BeaconService.disable();
                }
            }
        });




        layout.addView(serviceSwitch, layoutParams);

        // The order of these init calls sets the top-to-bottom order of the sections.
        initFakeTriggers(layout, layoutParams);

        initAllowedTriggers(layout, layoutParams);

        initTriggerTimes(layout, layoutParams);

        initTriggeredActionIds(layout, layoutParams);

        initInRangeActionIds(layout, layoutParams);

        initLog(layout, layoutParams);

        return scrollView;
    }

    private void initFakeTriggers(LinearLayout layout, LinearLayout.LayoutParams layoutParams) {

        layout.addView(ViewUtil.MakeSectionHeaderItem
                .with(getActivity(),R.string.debug_header_fake_beacon_trigger)
                .getView(), layoutParams);


        // With attachToRoot set to true, inflate returns the root, so this variable is the outer
        // layout. The findViewById lookups below search the whole layout.
        View mergeFakeLayout= LayoutInflater
                .from(Controller.getContext())
                .inflate(R.layout.layout_fake_triggers, layout, true);

        final RadioGroup rgTriggerGroup = (RadioGroup) mergeFakeLayout.findViewById(R.id.rg_trigger_group);
        Button bnTriggerBeacon= (Button) mergeFakeLayout.findViewById(R.id.bn_trigger_beacon);
        final TextView tvBeaconMajorId = (TextView) mergeFakeLayout.findViewById(R.id.tv_beacon_major_id);
        bnTriggerBeacon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post-increment passes the current static value and then raises it, so
                // successive fake visits carry increasing values.
                BeaconVisit beaconVisit = new BeaconVisit(
                        tvBeaconMajorId.getText().toString(),
                        10000000000L,
                        (BeaconService.sLastFootfallRssi++),
                        System.currentTimeMillis());

                // Returns -1 when no radio button is checked, which falls through to the departure
                // branch.
                int radioButtonId = rgTriggerGroup.getCheckedRadioButtonId();

                if(R.id.rb_arrival==radioButtonId){
                    // Posts the same event type the service posts, so this fragment's own handlers
                    // also log the fake visit.
                    BusProvider.post(new BeaconService.OnArrival(beaconVisit));
                }else if(R.id.rb_linger==radioButtonId){
                    BusProvider.post(new BeaconService.OnReceivedSighting(beaconVisit));
                }else{
                    BusProvider.post(new BeaconService.OnDeparture(beaconVisit));
                }
            }
        });

    }

    private void initTriggerTimes(LinearLayout layout, LinearLayout.LayoutParams layoutParams) {
        layout.addView(
                ViewUtil.MakeSectionHeaderItem.with(getActivity(), R.string.beacon_debug_trigger_times_header)
                        .getView(), layoutParams
        );

        mTriggerTimesTV = new AzimovTextView(getActivity());
        layout.addView(mTriggerTimesTV,
                layoutParams);

        Button triggerTimesClearBtn = new AzimovButton(getActivity());
        triggerTimesClearBtn.setText(R.string.beacon_debug_trigger_times_clear);
        triggerTimesClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is reread right after posting, so the view shows whatever BeaconService
                // reports once the clear event has been posted.
                BusProvider.post(new BeaconService.OnDebugClearTriggerTimes());

                setTriggerTimesTV();
            }
        });
        layout.addView(triggerTimesClearBtn, layoutParams);
    }

    private void initLog(LinearLayout layout, LinearLayout.LayoutParams layoutParams) {

        layout.addView(
                ViewUtil.MakeSectionHeaderItem.with(getActivity(), R.string.beacon_debug_log_header)
                .getView(), layoutParams
        );

        mLogTV = new AzimovTextView(getActivity());
        // Fixed height of 300dp, unlike the other sections, which wrap their content.
        layout.addView(mLogTV,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Util.dpToPixel(300))
        );

        Button logClearBtn = new AzimovButton(getActivity());
        logClearBtn.setText(R.string.beacon_debug_log_clear);
        logClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the text on screen; BeaconService state is untouched.
                mLogTV.setText("");
            }
        });
        layout.addView(logClearBtn, layoutParams);
    }

    private void initTriggeredActionIds(LinearLayout layout, LinearLayout.LayoutParams layoutParams) {

        layout.addView(
                ViewUtil.MakeSectionHeaderItem.with(getActivity(), R.string.beacon_debug_triggered_action_ids_header)
                        .getView(), layoutParams
        );

        mTriggeredActionIdsTV = new AzimovTextView(getActivity());
        layout.addView(mTriggeredActionIdsTV,
                layoutParams
        );

        Button triggeredActionIdsClearBtn = new AzimovButton(getActivity());
        triggeredActionIdsClearBtn.setText(R.string.beacon_debug_triggered_action_ids_clear);
        triggeredActionIdsClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.post(new BeaconService.OnDebugClearTriggeredActionIds());

                setTriggeredActionIdsTV();
            }
        });
        layout.addView(triggeredActionIdsClearBtn, layoutParams);
    }

    private void initInRangeActionIds(LinearLayout layout, LinearLayout.LayoutParams layoutParams) {
        layout.addView(
                ViewUtil.MakeSectionHeaderItem.with(getActivity(), R.string.beacon_debug_in_range_action_ids_header)
                        .getView(), layoutParams
        );

        mInRangeActionIdsTV = new AzimovTextView(getActivity());
        layout.addView(mInRangeActionIdsTV,
                layoutParams
        );
    }


    /**
     * Both fields start from BeaconService's static limits. The Change button writes the parsed
     * values back to those statics.
     */
    private void initAllowedTriggers(LinearLayout layout, LinearLayout.LayoutParams layoutParams) {
        layout.addView(
                ViewUtil.MakeSectionHeaderItem.with(getActivity(), R.string.beacon_debug_allowed_triggers)
                        .getView(), layoutParams
        );

        LinearLayout allowedTriggersLayout = new LinearLayout(getActivity());
        allowedTriggersLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(allowedTriggersLayout, layoutParams);

        TextView allowedTriggerCountLabelTV = new TextView(getActivity());
        allowedTriggerCountLabelTV.setText(R.string.beacon_debug_allowed_triggers_max);
        allowedTriggersLayout.addView(allowedTriggerCountLabelTV,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        final EditText allowedTriggersCountET = new EditText(getActivity());
        allowedTriggersCountET.setText(Long.toString(BeaconService.sAllowedTriggersCount));
        // TYPE_CLASS_NUMBER without the signed flag lets the keyboard enter digits only, so
        // negative values cannot be typed.
        allowedTriggersCountET.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A width of 0 with a weight of 1 makes the two edit fields split the space left over by
        // the labels and the button equally.
        allowedTriggersLayout.addView(allowedTriggersCountET,
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1
                )
        );

        TextView allowedTriggerPeriodLabelTV = new TextView(getActivity());
        allowedTriggerPeriodLabelTV.setText(R.string.beacon_debug_allowed_triggers_period);
        allowedTriggersLayout.addView(allowedTriggerPeriodLabelTV,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        final EditText allowedTriggersPeriodET = new EditText(getActivity());
        allowedTriggersPeriodET.setText(Long.toString(BeaconService.sAllowedTriggersPeriodSec));
        allowedTriggersPeriodET.setInputType(InputType.TYPE_CLASS_NUMBER);
        allowedTriggersLayout.addView(allowedTriggersPeriodET,
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1
                )
        );

        Button allowedTriggersBtn = new Button(getActivity());
        allowedTriggersBtn.setText(R.string.beacon_debug_allowed_triggers_change);
        allowedTriggersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is parsed and assigned before the period. An empty field makes
                // Long.parseLong throw NumberFormatException, so an empty period field leaves the
                // new count already stored.
                BeaconService.sAllowedTriggersCount = Long.parseLong(allowedTriggersCountET.getText().toString());
                BeaconService.sAllowedTriggersPeriodSec = Long.parseLong(allowedTriggersPeriodET.getText().toString());
            }
        });
        allowedTriggersLayout.addView(allowedTriggersBtn,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the text views exist when they are first filled.
        setTriggeredActionIdsTV();
        setInRangeActionIdsTV();

        setTriggerTimesTV();
    }

    private void setTriggeredActionIdsTV(){
        List<String> triggeredActionIds = BeaconService.getTriggeredActionIds();
        // A null list is shown the same way as an empty one.
        if (triggeredActionIds == null) {
            mTriggeredActionIdsTV.setText("");
        } else {
            // For example, ids "12" and "12_7" display as "12 - 12_7".
            mTriggeredActionIdsTV.setText(TextUtils.join(" - ", triggeredActionIds));
        }
    }

    private void setInRangeActionIdsTV(){
        Set<BeaconAction> inRangeActions = BeaconService.getInRangeBeaconActions();
        if (inRangeActions == null) {
            mInRangeActionIdsTV.setText("");
        } else {
            StringBuilder inRangeActionIds = new StringBuilder();
            // Follows the set's iteration order, writing each action's getActionId value separated
            // by " - ".
            for (BeaconAction inRangeAction : inRangeActions) {
                if (inRangeActionIds.length() > 0) {
                    inRangeActionIds.append(" - ");
                }
                inRangeActionIds.append(inRangeAction.getActionId());
            }
            mInRangeActionIdsTV.setText(inRangeActionIds.toString());
        }
    }


    private void setTriggerTimesTV(){
        List<Date> triggerTimes = BeaconService.getTriggerTimes();
        if (triggerTimes == null) {
            mTriggerTimesTV.setText("");
        } else {
            StringBuilder triggerTimesString = new StringBuilder();
            // Shows the day of the month and the time in the default time zone. For example, the
            // 5th at 14:03:09 shows as "05.14:03:09". Locale.US fixes the digit characters.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.HH:mm:ss", Locale.US);
            for (Date triggerTime : triggerTimes) {
                if (triggerTimesString.length() > 0) {
                    triggerTimesString.append(" - ");
                }
                triggerTimesString.append(sdf.format(triggerTime));
            }
            mTriggerTimesTV.setText(triggerTimesString.toString());
        }
    }
}
