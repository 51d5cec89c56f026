/*
 * The state entered once a hotspot is flagged for checking. Its constructor logs, shows the
 * notification and, in eval mode, reports a state change, and each event handler returns the next
 * state. Login success and dismissal lead to Idle, a Wi-Fi disconnect leads to Inactive, and
 * user-present and login failure keep this same instance. notificationEngaged decodes the user's
 * choice from bit flags, may record it in the blackhole DB and disable Wi-Fi, then moves to Idle
 * or Active. The context mCtx, held by the base State, supplies the SSID, DB and Android context.
 */
package com.ixvirio.hotspot.bha.state;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.ixvirio.hotspot.service.HotspotService;

/**
 * State the BHA is in after it identifies a hotspot that needs checking.
 * Also called 'warning user' state.
 * 
 */
public class WarningUser extends State
{
    private static final String TAG = WarningUser.class.getCanonicalName();

    /**
     * Constructor.
     * 
     * @param ctx the state context
     */
    public WarningUser(StateContext ctx)
    {
        super(ctx);

        // These side effects run on every construction, so building a new WarningUser shows the
        // notification again.
        Hotspot.hotspotLog(TAG, "BHA - Warning User about ssid: " +
                mCtx.getSsid());

        // alert the user about this one
        Blackhole.getInstance().showNotification();

        // log the activity
        HotspotService hss = HotspotService.getInstance();
        // A null service instance only skips the eval-mode report; the notification is still
        // shown.
        if (hss != null && hss.isEvalModeEnabled())
        {
            EvalModeManager.processBlackhole("BHA_STATE_CHANGE",
                    3,
                    mCtx.getContext());
        }
    }

    @Override
    public State loginSuccess()
    {
        Hotspot.hotspotLog(TAG, 3, "Handled loginSuccess: " + getClass().getCanonicalName());

        // The notification is hidden before moving on, so it does not stay up after this state is
        // left.
        Blackhole.getInstance().hideNotification();

        return new Idle(mCtx);
    }

    @Override
    public State wifiDisconnect()
    {
        Hotspot.hotspotLog(TAG, 3, "Handled wifiDisconnect: " + getClass().getCanonicalName());

        Blackhole.getInstance().hideNotification();

        return new Inactive(mCtx);
    }

    /**
     * Returning this keeps the same instance, so the constructor's notification and eval log are
     * not repeated.
     */
    @Override
    public State userPresent()
    {
        // do not transition out of warning state on user present
        return this;
    }

    @Override
    public State loginFailed()
    {
        // stay in warning state; the notification remains up
        return this;
    }

    @Override
    public State notificationDismissed()
    {
        Hotspot.hotspotLog(TAG, 3, "Handled notificationDismissed: " + getClass().getCanonicalName());

        HotspotService hss = HotspotService.getInstance();
        // The eval-mode report is skipped when the service is absent or eval mode is off, but the
        // move to Idle still happens.
        if (hss != null && hss.isEvalModeEnabled())
        {
            EvalModeManager.processBlackhole("BHA_ACTION",
                    0, mCtx.getContext());
        }

        return new Idle(mCtx);
    }

    @Override
    public State notificationEngaged(int flags)
    {
        Hotspot.hotspotLog(TAG, 3, "Handled notificationEngaged: " + getClass().getCanonicalName());

        State s = this;

        // flag bits: 1 = remember, 2 = ignore, 4 = disconnect
        boolean ignore = ((flags & 2) > 0);
        // Flags decoding: 3 sets remember and ignore, and 5 sets remember and disconnect.
        boolean disable = ((flags & 4) > 0);
        boolean remember = ((flags & 1) > 0);

        HotspotService hss = HotspotService.getInstance();

        SSID ssid = mCtx.getSsid();

            // Ignore is tested before disconnect, so flags 6 (ignore plus disconnect) is handled
            // as an ignore. Flags 0, or 1 alone, reach the final else, which delegates to
            // notificationDismissed and returns Idle.
            if (ignore)
            {
                // The "Ignore" action may really be saved (remember clicked)
                // or not (just dismiss, defer, do it later).

                if (remember)
                {
                    // Remember the choice in the blackhole DB.
                    mCtx.getBlackholeDB().manipulateBlackholeDB(ssid,
                            3, 2);
                    // The DB write happens even when the service is null; only the eval report
                    // depends on it.
                    if (hss != null && hss.isEvalModeEnabled())
                    {
                        EvalModeManager.processBlackhole(
                                "BHA_ACTION",
                                3, mCtx.getContext());
                    }
                }
                else
                {
                    // Defer - we're done here for now.
                    if (hss != null && hss.isEvalModeEnabled())
                    {
                        EvalModeManager.processBlackhole(
                                "BHA_ACTION",
                                1, mCtx.getContext());
                    }
                }
                // Both ignore branches, remembered or deferred, end in Idle.
                s = new Idle(mCtx);

            }
            else if (disable)
            {
                if (remember)
                {
                    // Remember the choice in the blackhole DB.
                    mCtx.getBlackholeDB().manipulateBlackholeDB(ssid,
                            2, 2);
                    // If the service is null, s stays this, so the machine remains in the warning
                    // state after the DB write.
                    if (hss != null)
                    {
                        // Disable wifi.
                        HotspotRadioControl hcon = hss.getHotspotRadioControl();
                        // Whether or not Wi-Fi is disabled, the state still moves to Active; a
                        // failure only changes the log message.
                        if (hcon.triggerDisableWifi(HotspotRadioControl.TRIGGER_OTHER))
                        {
                            Hotspot.hotspotLog(TAG,
                                    "User picked remembered disconnect: disabled wifi.");
                            if (hss.isEvalModeEnabled())
                            {
                                EvalModeManager.processBlackhole(
                                        "BHA_ACTION",
                                        4,
                                        mCtx.getContext());
                            }
                        }
                        else
                        {
                            Hotspot.hotspotLog(TAG,
                                    "User picked remembered disconnect but failed to disable wifi.");
                        }

                        s = new Active(mCtx);
                    }

                }
                else
                {
                    // disconnect just this time
                    if (hss != null)
                    {
                        // Disable wifi, but allow future connects
                        HotspotRadioControl hcon = hss.getHotspotRadioControl();
                        // This branch writes nothing to the blackhole DB, so only the current
                        // connection is affected.
                        if (hcon.triggerDisableWifi(HotspotRadioControl.TRIGGER_OTHER))
                        {
                            Hotspot.hotspotLog(TAG,
                                    "User picked non-remembered disconnect: disabled wifi.");
                            if (hss.isEvalModeEnabled())
                            {
                                EvalModeManager.processBlackhole(
                                        "BHA_ACTION",
                                        2,
                                        mCtx.getContext());
                            }
                        }
                        else
                        {
                            Hotspot.hotspotLog(TAG,
                                    "User picked non-remembered disconnect but failed to disable wifi.");
                        }
                        // As in the remembered case, a failed Wi-Fi disable still moves to Active,
                        // and a null service leaves s as this.
                        s = new Active(mCtx);
                    }
                }
            }
            else
            {
                // Anything else is treated as a dismissal.
                s = notificationDismissed();
            }


        return s;
    }

    @Override
    public boolean isWarningUser()
    {
        // Answers true so callers can tell through the State query that the machine is in the
        // warning state.
        return true;
    }
}
