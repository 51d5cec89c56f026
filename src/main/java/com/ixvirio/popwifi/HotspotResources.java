/*
 * Registers a long list of this app's resources with ResourceHelper. Each entry pairs a string key
 * with a resource id, so the resources can be reached by key. The single static init method keeps
 * no state of its own. Every call passes the same Context, a key, and either an id from R or
 * android.R, or a generated id together with a literal string. The insert variant follows the
 * resource kind: insertId for drawables, view ids, layouts, styles, xml menus and colors;
 * insertString for strings; insertBoolean for bools; insertInteger for the one integer.
 * ResourceHelper.saveIds runs last, after every insert.
 */
package com.ixvirio.popwifi;

import android.content.Context;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Class used to push resource IDs from the application context into the SDK context. Other modules in the SDK can then
 * access application resources without having direct visibility.
 */
public class HotspotResources {

	/**
	 * Helper method to push resource IDs using the resource helper classes.
	 * 
	 * @param context the application context.
	 */
	public static void init(Context context) {

		// The third argument is the R.bool resource id, not the boolean it holds. The same holds
		// for every insertBoolean and insertInteger call below. What gets registered is the id, so
		// the value behind it can vary with the resource configuration without this method
		// changing.
		ResourceHelper.insertBoolean(context, "external_db", R.bool.external_db_enabled);

		// drawables
		ResourceHelper.insertId(context, "easywifi", R.drawable.popwifi_icon);
		// Drawables are registered with insertId, by id only. The key "easywifi" on the line above
		// shows that a key does not have to match the drawable's name, since it is paired with
		// popwifi_icon.
		ResourceHelper.insertId(context, "post_login_icon", R.drawable.post_login_icon);
		ResourceHelper.insertId(context, "status_alert", R.drawable.status_alert);
		// status_anim_updating is passed the same way as the static status icons. The call carries
		// only the id, so nothing here tells animated drawables apart from plain ones.
		ResourceHelper.insertId(context, "status_anim_updating", R.drawable.status_anim_updating);
		ResourceHelper.insertId(context, "status_offline", R.drawable.status_offline);
		ResourceHelper.insertId(context, "status_online", R.drawable.status_online);
		ResourceHelper.insertId(context, "status_full_moon", R.drawable.status_full_moon);
		ResourceHelper.insertId(context, "status_broken_target", R.drawable.status_broken_target);
		// The key "terms_icon" is paired with hotspot_terms_icon. Renaming the drawable means
		// changing only the R reference. Changing the key changes the name under which the id is
		// registered.
		ResourceHelper.insertId(context, "terms_icon", R.drawable.hotspot_terms_icon);

		/* ids */
		ResourceHelper.insertId(context, "hotspot_blackHoleCheckBox", R.id.blackHoleCheckBox);
		// These R.id view ids get a "hotspot_" prefix on the key (blackHoleCheckBox becomes
		// "hotspot_blackHoleCheckBox"). The three notification view ids that follow keep their own
		// names as keys.
		ResourceHelper.insertId(context, "hotspot_buttonForgetHotspot", R.id.buttonForgetHotspot);
		ResourceHelper.insertId(context, "hotspot_buttonLater", R.id.buttonLater);
		// notification_icon, notification_text and notification_title are registered a second time
		// further down, under hotspot_notification_icon, hotspot_notification_text and
		// hotspot_notification_title. Each pair of keys is given the same view id.
		ResourceHelper.insertId(context, "notification_icon", R.id.notification_icon);
		ResourceHelper.insertId(context, "notification_text", R.id.notification_text);
		ResourceHelper.insertId(context, "notification_title", R.id.notification_title);
		ResourceHelper.insertId(context, "tc_read_terms_msg", R.id.tc_read_terms_msg);

		// layouts
		ResourceHelper.insertId(context, "hotspot_black_hole_dialog", R.layout.hotspot_black_hole_dialog);
		ResourceHelper.insertId(context, "hotspot_showpassword_dialog", R.layout.hotspot_showpassword_dialog);
		// These two entries sit among the layouts but come from R.id. They carry view ids for a
		// password field and a show-password check box, not layout ids.
		ResourceHelper.insertId(context, "hotspot_etEnterPassword", R.id.etEnterPassword);
		ResourceHelper.insertId(context, "hotspot_cbShowPwd", R.id.cbShowPwd);
		// The layout hotspot_notification is paired with the key "notification" here and with
		// "hotspot_notification" further down. Likewise, hotspot_tc_text is registered as
		// "tc_text" here and again as "hotspot_tc_text" below, so both keys of each pair carry one
		// layout id.
		ResourceHelper.insertId(context, "notification", R.layout.hotspot_notification);
		ResourceHelper.insertId(context, "tc_dialog", R.layout.tc_dialog);
		ResourceHelper.insertId(context, "tc_text", R.layout.hotspot_tc_text);

		// Strings are passed by R.string id through insertString. In most entries the key equals
		// the resource name, so a new string usually needs one line here with the same name on
		// both sides.
		ResourceHelper.insertString(context, "accept", R.string.accept);
		ResourceHelper.insertString(context, "app_name", R.string.app_name);
		ResourceHelper.insertString(context, "cancel", R.string.cancel);
		ResourceHelper.insertString(context, "connect", R.string.connect);
		ResourceHelper.insertString(context, "decline", R.string.decline);
		ResourceHelper.insertString(context, "default_tos", R.string.default_tos);
		ResourceHelper.insertString(context, "dismiss", R.string.dismiss);
		ResourceHelper.insertString(context, "do_you_have_wifi_password", R.string.do_you_have_wifi_password);
		ResourceHelper.insertString(context, "global_tc_app_name", R.string.global_tc_app_name);
		ResourceHelper.insertString(context, "global_tc_notify_text", R.string.global_tc_notify_text);
		ResourceHelper.insertString(context, "help", R.string.help);
		ResourceHelper.insertString(context, "home_wifi_found", R.string.home_wifi_found);
		ResourceHelper.insertString(context, "hotspot_tc_notification", R.string.hotspot_tc_notification);
		ResourceHelper.insertString(context, "incorrect_password", R.string.incorrect_password);
		ResourceHelper.insertString(context, "later", R.string.later);
		ResourceHelper.insertString(context, "no", R.string.no);
		// "notification_activity_override" is given R.string.ok, the same id as the "ok" key on
		// the next line. Both keys therefore point at one string resource rather than a string of
		// its own.
		ResourceHelper.insertString(context, "notification_activity_override", R.string.ok);
		ResourceHelper.insertString(context, "ok", R.string.ok);
		ResourceHelper.insertString(context, "please_enter_password", R.string.please_enter_password);
		ResourceHelper.insertString(context, "rating_dialog_message", R.string.rating_dialog_message);
		ResourceHelper.insertString(context, "rating_dialog_title", R.string.rating_dialog_title);
		ResourceHelper.insertString(context, "rating_notification_message", R.string.rating_notification_message);
		ResourceHelper.insertString(context, "rating_notification_title", R.string.rating_notification_title);
		ResourceHelper.insertString(context, "tap_to_connect_to", R.string.tap_to_connect_to);
		ResourceHelper.insertString(context, "too_short", R.string.too_short);
		ResourceHelper.insertString(context, "update_notify_text", R.string.update_notify_text);
		ResourceHelper.insertString(context, "wifi_available_check_notice", R.string.wifi_available_check_notice);
		ResourceHelper.insertString(context, "wifi_available_here", R.string.wifi_available_here);
		ResourceHelper.insertString(context, "wifi_connected", R.string.wifi_connected);
		ResourceHelper.insertString(context, "wifi_disabled", R.string.wifi_disabled);
		ResourceHelper.insertString(context, "wifi_limited_connectivity", R.string.wifi_limited_connectivity);
		ResourceHelper.insertString(context, "wifi_logged_in", R.string.wifi_logged_in);
		// The cvn and non-cvn suffix strings are registered next to wifi_logged_in as separate
		// keys. Nothing in this method chooses between them.
		ResourceHelper.insertString(context, "wifi_logged_in_cvn_suffix", R.string.wifi_logged_in_cvn_suffix);
		ResourceHelper.insertString(context, "wifi_logged_in_non_cvn_suffix", R.string.wifi_logged_in_non_cvn_suffix);
		ResourceHelper.insertString(context, "wifi_logged_out", R.string.wifi_logged_out);
		ResourceHelper.insertString(context, "wifi_logging_in", R.string.wifi_logging_in);
		ResourceHelper.insertString(context, "wifi_logging_out", R.string.wifi_logging_out);
		ResourceHelper.insertString(context, "wifi_login_failed", R.string.wifi_login_failed);
		ResourceHelper.insertString(context, "wifi_login_failed_suffix_no_ssid",
				R.string.wifi_login_failed_suffix_no_ssid);
		ResourceHelper.insertString(context, "wifi_logout_failed", R.string.wifi_logout_failed);
		ResourceHelper.insertString(context, "wifi_manual_login", R.string.wifi_manual_login);
		ResourceHelper.insertString(context, "wifi_no_account", R.string.wifi_no_account);
		ResourceHelper.insertString(context, "wifi_not_connected", R.string.wifi_not_connected);
		ResourceHelper.insertString(context, "wifi_tap_to_login", R.string.wifi_tap_to_login);
		ResourceHelper.insertString(context, "yes", R.string.yes);

		// insertId also accepts a style id here, from R.style. The kind of id is not recorded by
		// the call itself, only by the R class it is read from.
		ResourceHelper.insertId(context, "SimpleProgressDialog", R.style.SimpleProgressDialog);
		ResourceHelper.insertString(context, "sdcard_full_or_not_present", R.string.sdcard_full_or_not_present);
		// The inm_ strings are registered as one group of plain string ids. Each key matches its
		// R.string name exactly.
		ResourceHelper.insertString(context, "inm_switching_to_mobile", R.string.inm_switching_to_mobile);
		ResourceHelper.insertString(context, "inm_switching_to_wifi", R.string.inm_switching_to_wifi);
		ResourceHelper.insertString(context, "inm_managed_wifi", R.string.inm_managed_wifi);
		ResourceHelper.insertString(context, "inm_mobile_managed", R.string.inm_mobile_managed);
		ResourceHelper.insertString(context, "inm_manual_wifi", R.string.inm_manual_wifi);
		ResourceHelper.insertString(context, "inm_unmanaged", R.string.inm_unmanaged);
		ResourceHelper.insertString(context, "inm_no_difference", R.string.inm_no_difference);
		ResourceHelper.insertString(context, "inm_evaluating", R.string.inm_evaluating);

		ResourceHelper.insertString(context, "inm_no_managed", R.string.inm_no_managed);
		ResourceHelper.insertString(context, "inm_suppressed", R.string.inm_suppressed);
		ResourceHelper.insertString(context, "inm_manual_wifi", R.string.inm_manual_wifi);

		// Keys ending in "_class" pair a name with an R.string resource, not with a Class object.
		// They are registered through insertString exactly like display text.
		ResourceHelper.insertString(context, "home_network_activity_class", R.string.home_network_activity_class);
		// Keys prefixed "old_" name string resources of their own, separate from the unprefixed
		// ones. For example, old_home_wifi_found is registered apart from home_wifi_found, so each
		// keeps its own id.
		ResourceHelper.insertString(context, "old_home_wifi_found", R.string.old_home_wifi_found);
		ResourceHelper.insertString(context, "blackhole_clear_signin_confirmation",
				R.string.blackhole_clear_signin_confirmation);
		ResourceHelper.insertString(context, "help_activity_class", R.string.help_activity_class);
		ResourceHelper.insertString(context, "old_do_you_have_wifi_password", R.string.old_do_you_have_wifi_password);
		ResourceHelper.insertString(context, "global_eula_class", R.string.global_eula_class);
		ResourceHelper.insertString(context, "uuid_copied_to_clipboard", R.string.uuid_copied_to_clipboard);
		ResourceHelper.insertString(context, "wifi_hotspot_personal_accounts_summary",
				R.string.wifi_hotspot_personal_accounts_summary);
		// Menu definitions from R.xml go through insertId just like layouts. hotspot_menu,
		// blackhole_menu, venue_message_menu and usage_summary_menu all follow this pattern.
		ResourceHelper.insertId(context, "hotspot_menu", R.xml.hotspot_menu);

		ResourceHelper.insertString(context, "status_unavailable", R.string.status_unavailable);

		ResourceHelper.insertString(context, "personal_accounts_activity_class",
				R.string.personal_accounts_activity_class);

		ResourceHelper.insertId(context, "blackhole_menu", R.xml.blackhole_menu);
		/* BlackHoleMode */
		ResourceHelper.insertString(context, "blackhole_clear_signin_title", R.string.blackhole_clear_signin_title);
		ResourceHelper.insertId(context, "venue_message_menu", R.xml.venue_message_menu);
		ResourceHelper.insertId(context, "usage_summary_menu", R.xml.usage_summary_menu);
		ResourceHelper.insertString(context, "blackhole_message_title", R.string.blackhole_message_title);
		ResourceHelper.insertString(context, "blackhole_message_header", R.string.blackhole_message_header);
		ResourceHelper.insertString(context, "blackhole_message_body", R.string.blackhole_message_body);
		// The key adds a "hotspot_" prefix that the R.bool name
		// display_app_logo_in_title_all_platforms does not have. Lookups use the prefixed key.
		ResourceHelper.insertBoolean(context, "hotspot_display_app_logo_in_title_all_platforms",
				R.bool.display_app_logo_in_title_all_platforms);

		/* id */
		ResourceHelper.insertId(context, "hotspot_password_entry_button", android.R.id.button1);
		/* layout */
		ResourceHelper.insertId(context, "hotspot_tc_text", R.layout.hotspot_tc_text);
		// The unnumbered line above pairs "hotspot_password_entry_button" with
		// android.R.id.button1, the platform's positive-button id in standard dialogs, rather than
		// an app view id. This key contains a dot. Keys are plain strings, so it must be used
		// exactly as "hotspot_layout.tc_ssid_dialog".
		ResourceHelper.insertId(context, "hotspot_layout.tc_ssid_dialog", R.layout.hotspot_tc_ssid_dialog);
		ResourceHelper.insertId(context, "hotspot_tc_ssid_msg", R.id.hotspot_tc_ssid_msg);
		ResourceHelper.insertId(context, "hotspot_notification", R.layout.hotspot_notification);
		// These three keys carry the same R.id values registered earlier under notification_title,
		// notification_text and notification_icon. The hotspot_ keys are aliases, not separate
		// views.
		ResourceHelper.insertId(context, "hotspot_notification_title", R.id.notification_title);
		ResourceHelper.insertId(context, "hotspot_notification_text", R.id.notification_text);
		ResourceHelper.insertId(context, "hotspot_notification_icon", R.id.notification_icon);
		/* string */
		ResourceHelper.insertString(context, "hotspot_too_short", R.string.too_short);
		// The hotspot_-prefixed string keys point at unprefixed R.string names. For example,
		// hotspot_please_try_again carries R.string.please_try_again, and hotspot_too_short above
		// carries the same id as "too_short".
		ResourceHelper.insertString(context, "hotspot_please_try_again", R.string.please_try_again);
		ResourceHelper.insertString(context, "hotspot_please_make_entry", R.string.please_make_entry);
		// This key also contains a dot. The same R.string.password_must_be_8_chars id is
		// registered again below under "hotspot_password_must_be_8_chars", so both spellings carry
		// one string.
		ResourceHelper.insertString(context, "hotspot_string.password_must_be_8_chars", R.string.password_must_be_8_chars);

		// Behaviour flags are passed as R.bool ids, like the others. Their values live in the bool
		// resources, not in this method.
		ResourceHelper.insertBoolean(context, "wifi_manual_login_for_no_account", R.bool.wifi_manual_login_for_no_account);
		ResourceHelper.insertBoolean(context, "passive_mode_default", R.bool.passive_mode_default);
		ResourceHelper.insertString(context, "cant_add_wifi_radio_disabled", R.string.cant_add_wifi_radio_disabled);
		ResourceHelper.insertString(context, "eula_display_activity_class", R.string.eula_display_activity_class);

		ResourceHelper.insertBoolean(context, "store_personal_creds_locally", R.bool.store_personal_creds_locally);
		ResourceHelper.insertBoolean(context, "eula_notification_clearable", R.bool.eula_notification_clearable);

		// Second key for R.string.password_must_be_8_chars, with an underscore where the earlier
		// key has a dot.
		ResourceHelper.insertString(context, "hotspot_password_must_be_8_chars", R.string.password_must_be_8_chars);
		ResourceHelper.insertString(context, "old_wifi_disabled", R.string.old_wifi_disabled);
		ResourceHelper.insertString(context, "wifi_manual_login_url", R.string.wifi_manual_login_url);
		ResourceHelper.insertBoolean(context, "use_adaptive_auto_connect_setting",
				R.bool.use_adaptive_auto_connect_setting);
		ResourceHelper.insertString(context, "wifi_manager_class", R.string.wifi_manager_class);
		ResourceHelper.insertString(context, "eula_accept_terms_activity", R.string.eula_accept_terms_activity);
		ResourceHelper.insertString(context, "notif_vpn_connection_failed", R.string.notif_vpn_connection_failed);
		ResourceHelper.insertBoolean(context, "require_phone_number", R.bool.require_phone_number);
		// The key "hotspot_tc_webview" is paired with R.id.tc_webview. The prefix exists only in
		// the key.
		ResourceHelper.insertId(context, "hotspot_tc_webview", R.id.tc_webview);
		ResourceHelper.insertString(context, "hnd_help_screen_class", R.string.hnd_help_screen_class);

		ResourceHelper.insertId(context, "safetynet_notification", R.drawable.safetynet_notification);

		ResourceHelper.insertString(context, "hotspot_analytics_class", R.string.hotspot_analytics_class);
		ResourceHelper.insertString(context, "vpn_client_token", R.string.vpn_client_token);
		ResourceHelper.insertBoolean(context, "auto_connect_default", R.bool.auto_connect_default);
		ResourceHelper.insertBoolean(context, "hnd_no_response_available", R.bool.hnd_no_response_available);
		ResourceHelper.insertString(context, "old_wifi_available_here", R.string.old_wifi_available_here);
		ResourceHelper.insertString(context, "notif_vpn_connecting", R.string.notif_vpn_connecting);

		ResourceHelper.insertString(context, "regional_profile_selector", R.string.regional_profile_selector);
		ResourceHelper.insertBoolean(context, "help_setting_visible", R.bool.help_setting_visible);

		ResourceHelper.insertBoolean(context, "auto_signup", R.bool.auto_signup);
		ResourceHelper.insertBoolean(context, "global_tc_required", R.bool.global_tc_required);
		ResourceHelper.insertString(context, "auto_signup_username_suffix", R.string.auto_signup_username_suffix);

		ResourceHelper.insertString(context, "intro_sequence_activity_class", R.string.intro_sequence_activity_class);
		ResourceHelper.insertString(context, "statically_blacklisted_ssids", R.string.statically_blacklisted_ssids);

		// literal values have no resource, so they are registered under a generated id
		ResourceHelper.insertString(context, "eula_accept_activity_class", ResourceHelper.generateId(),
				"com.ixvirio.popwifi.PopwifiMain");
		ResourceHelper.insertString(context, "notif_vpn_connected", R.string.notif_vpn_connected);
		ResourceHelper.insertString(context, "notification_activity_nothing", R.string.notification_activity_nothing);

		ResourceHelper.insertBoolean(context, "scanner_behavior", R.bool.scanner_behavior);
		// This is the only insertInteger call in the method. The id comes from R.integer, and the
		// numeric value stays in that resource.
		ResourceHelper.insertInteger(context, "eula_notify_frequency", R.integer.eula_notify_frequency);
		ResourceHelper.insertString(context, "old_cant_add_wifi_radio_disabled", R.string.old_cant_add_wifi_radio_disabled);
		// Class names given as literal, fully qualified strings have no R.string entry, so
		// resource overlays cannot replace them. The compiler does not check them either. Moving
		// or renaming HotspotDisplayTCActivity or PopwifiMain needs these literals edited by hand.
		ResourceHelper.insertString(context, "DISPLAY_TC_CLASS_DEFAULT", ResourceHelper.generateId(),
				"com.ixvirio.popwifi.dialogs.HotspotDisplayTCActivity");
		// This uses the same "com.ixvirio.popwifi.PopwifiMain" literal as
		// eula_accept_activity_class above, each under its own generated id.
		ResourceHelper.insertString(context, "DISPLAY_GLOBAL_TC_CLASS_DEFAULT", ResourceHelper.generateId(),
				"com.ixvirio.popwifi.PopwifiMain");

		// Three eval_ text strings registered one-to-one, with keys equal to the R.string names.
		ResourceHelper.insertString(context, "eval_wifi_text", R.string.eval_wifi_text);
		ResourceHelper.insertString(context, "eval_cellular_text", R.string.eval_cellular_text);
		ResourceHelper.insertString(context, "eval_best_text", R.string.eval_best_text);

		// There are thirteen eval_decision_ keys. The six eval_lte_ and eval_nonlte_ blocks below
		// repeat ten of these state suffixes. They leave out running, suppressed_mobile and
		// suppressed_wifi.
		ResourceHelper.insertString(context, "eval_decision_running", R.string.eval_decision_running);
		ResourceHelper.insertString(context, "eval_decision_no_managed", R.string.eval_decision_no_managed);
		ResourceHelper.insertString(context, "eval_decision_managed_mobile", R.string.eval_decision_managed_mobile);
		ResourceHelper.insertString(context, "eval_decision_both_bad_mobile", R.string.eval_decision_both_bad_mobile);
		ResourceHelper.insertString(context, "eval_decision_switching_to_wifi", R.string.eval_decision_switching_to_wifi);
		ResourceHelper.insertString(context, "eval_decision_suppressed_mobile", R.string.eval_decision_suppressed_mobile);
		ResourceHelper.insertString(context, "eval_decision_unmanaged", R.string.eval_decision_unmanaged);
		ResourceHelper.insertString(context, "eval_decision_manually_selected", R.string.eval_decision_manually_selected);
		ResourceHelper.insertString(context, "eval_decision_managed_wifi", R.string.eval_decision_managed_wifi);
		ResourceHelper.insertString(context, "eval_decision_both_bad_wifi", R.string.eval_decision_both_bad_wifi);
		ResourceHelper.insertString(context, "eval_decision_switching_to_mobile", R.string.eval_decision_switching_to_mobile);
		ResourceHelper.insertString(context, "eval_decision_suppressed_wifi", R.string.eval_decision_suppressed_wifi);
		ResourceHelper.insertString(context, "eval_decision_logging_in", R.string.eval_decision_logging_in);

		// The running and suppressed texts have their own keys here, outside the six per-state
		// blocks.
		ResourceHelper.insertString(context, "eval_running", R.string.eval_running);
		ResourceHelper.insertString(context, "eval_suppressed_mobile", R.string.eval_suppressed_mobile);
		ResourceHelper.insertString(context, "eval_suppressed_wifi", R.string.eval_suppressed_wifi);
		ResourceHelper.insertString(context, "eval_suppressed_suffix", R.string.eval_suppressed_suffix);

		// This starts six blocks of ten keys each, sixty in total. Each block uses the same ten
		// state suffixes under a prefix made from lte or nonlte plus pw, b or pm. Every key equals
		// its R.string name. A new state needs one line in each of the six blocks.
		ResourceHelper.insertString(context, "eval_lte_pw_no_managed", R.string.eval_lte_pw_no_managed);
		ResourceHelper.insertString(context, "eval_lte_pw_managed_mobile", R.string.eval_lte_pw_managed_mobile);
		ResourceHelper.insertString(context, "eval_lte_pw_both_bad_mobile", R.string.eval_lte_pw_both_bad_mobile);
		ResourceHelper.insertString(context, "eval_lte_pw_switching_to_wifi", R.string.eval_lte_pw_switching_to_wifi);
		ResourceHelper.insertString(context, "eval_lte_pw_unmanaged", R.string.eval_lte_pw_unmanaged);
		ResourceHelper.insertString(context, "eval_lte_pw_manually_selected", R.string.eval_lte_pw_manually_selected);
		ResourceHelper.insertString(context, "eval_lte_pw_managed_wifi", R.string.eval_lte_pw_managed_wifi);
		ResourceHelper.insertString(context, "eval_lte_pw_both_bad_wifi", R.string.eval_lte_pw_both_bad_wifi);
		ResourceHelper.insertString(context, "eval_lte_pw_switching_to_mobile", R.string.eval_lte_pw_switching_to_mobile);
		ResourceHelper.insertString(context, "eval_lte_pw_logging_in", R.string.eval_lte_pw_logging_in);

		// Same ten suffixes as the block above, under the eval_lte_b_ prefix.
		ResourceHelper.insertString(context, "eval_lte_b_no_managed", R.string.eval_lte_b_no_managed);
		ResourceHelper.insertString(context, "eval_lte_b_managed_mobile", R.string.eval_lte_b_managed_mobile);
		ResourceHelper.insertString(context, "eval_lte_b_both_bad_mobile", R.string.eval_lte_b_both_bad_mobile);
		ResourceHelper.insertString(context, "eval_lte_b_switching_to_wifi", R.string.eval_lte_b_switching_to_wifi);
		ResourceHelper.insertString(context, "eval_lte_b_unmanaged", R.string.eval_lte_b_unmanaged);
		ResourceHelper.insertString(context, "eval_lte_b_manually_selected", R.string.eval_lte_b_manually_selected);
		ResourceHelper.insertString(context, "eval_lte_b_managed_wifi", R.string.eval_lte_b_managed_wifi);
		ResourceHelper.insertString(context, "eval_lte_b_both_bad_wifi", R.string.eval_lte_b_both_bad_wifi);
		ResourceHelper.insertString(context, "eval_lte_b_switching_to_mobile", R.string.eval_lte_b_switching_to_mobile);
		ResourceHelper.insertString(context, "eval_lte_b_logging_in", R.string.eval_lte_b_logging_in);

		// Same ten suffixes, under the eval_lte_pm_ prefix.
		ResourceHelper.insertString(context, "eval_lte_pm_no_managed", R.string.eval_lte_pm_no_managed);
		ResourceHelper.insertString(context, "eval_lte_pm_managed_mobile", R.string.eval_lte_pm_managed_mobile);
		ResourceHelper.insertString(context, "eval_lte_pm_both_bad_mobile", R.string.eval_lte_pm_both_bad_mobile);
		ResourceHelper.insertString(context, "eval_lte_pm_switching_to_wifi", R.string.eval_lte_pm_switching_to_wifi);
		ResourceHelper.insertString(context, "eval_lte_pm_unmanaged", R.string.eval_lte_pm_unmanaged);
		ResourceHelper.insertString(context, "eval_lte_pm_manually_selected", R.string.eval_lte_pm_manually_selected);
		ResourceHelper.insertString(context, "eval_lte_pm_managed_wifi", R.string.eval_lte_pm_managed_wifi);
		ResourceHelper.insertString(context, "eval_lte_pm_both_bad_wifi", R.string.eval_lte_pm_both_bad_wifi);
		ResourceHelper.insertString(context, "eval_lte_pm_switching_to_mobile", R.string.eval_lte_pm_switching_to_mobile);
		ResourceHelper.insertString(context, "eval_lte_pm_logging_in", R.string.eval_lte_pm_logging_in);

		// The nonlte blocks mirror the three lte blocks key for key. Only the lte/nonlte part of
		// the prefix differs.
		ResourceHelper.insertString(context, "eval_nonlte_pw_no_managed", R.string.eval_nonlte_pw_no_managed);
		ResourceHelper.insertString(context, "eval_nonlte_pw_managed_mobile", R.string.eval_nonlte_pw_managed_mobile);
		ResourceHelper.insertString(context, "eval_nonlte_pw_both_bad_mobile", R.string.eval_nonlte_pw_both_bad_mobile);
		ResourceHelper.insertString(context, "eval_nonlte_pw_switching_to_wifi", R.string.eval_nonlte_pw_switching_to_wifi);
		ResourceHelper.insertString(context, "eval_nonlte_pw_unmanaged", R.string.eval_nonlte_pw_unmanaged);
		ResourceHelper.insertString(context, "eval_nonlte_pw_manually_selected",
				R.string.eval_nonlte_pw_manually_selected);
		ResourceHelper.insertString(context, "eval_nonlte_pw_managed_wifi", R.string.eval_nonlte_pw_managed_wifi);
		ResourceHelper.insertString(context, "eval_nonlte_pw_both_bad_wifi", R.string.eval_nonlte_pw_both_bad_wifi);
		ResourceHelper.insertString(context, "eval_nonlte_pw_switching_to_mobile",
				R.string.eval_nonlte_pw_switching_to_mobile);
		ResourceHelper.insertString(context, "eval_nonlte_pw_logging_in", R.string.eval_nonlte_pw_logging_in);

		// Ten eval_nonlte_b_ keys, in the same suffix order as eval_lte_b_.
		ResourceHelper.insertString(context, "eval_nonlte_b_no_managed", R.string.eval_nonlte_b_no_managed);
		ResourceHelper.insertString(context, "eval_nonlte_b_managed_mobile", R.string.eval_nonlte_b_managed_mobile);
		ResourceHelper.insertString(context, "eval_nonlte_b_both_bad_mobile", R.string.eval_nonlte_b_both_bad_mobile);
		ResourceHelper.insertString(context, "eval_nonlte_b_switching_to_wifi", R.string.eval_nonlte_b_switching_to_wifi);
		ResourceHelper.insertString(context, "eval_nonlte_b_unmanaged", R.string.eval_nonlte_b_unmanaged);
		ResourceHelper.insertString(context, "eval_nonlte_b_manually_selected", R.string.eval_nonlte_b_manually_selected);
		ResourceHelper.insertString(context, "eval_nonlte_b_managed_wifi", R.string.eval_nonlte_b_managed_wifi);
		ResourceHelper.insertString(context, "eval_nonlte_b_both_bad_wifi", R.string.eval_nonlte_b_both_bad_wifi);
		ResourceHelper.insertString(context, "eval_nonlte_b_switching_to_mobile",
				R.string.eval_nonlte_b_switching_to_mobile);
		ResourceHelper.insertString(context, "eval_nonlte_b_logging_in", R.string.eval_nonlte_b_logging_in);

		// Ten eval_nonlte_pm_ keys. This is the last of the six per-state blocks.
		ResourceHelper.insertString(context, "eval_nonlte_pm_no_managed", R.string.eval_nonlte_pm_no_managed);
		ResourceHelper.insertString(context, "eval_nonlte_pm_managed_mobile", R.string.eval_nonlte_pm_managed_mobile);
		ResourceHelper.insertString(context, "eval_nonlte_pm_both_bad_mobile", R.string.eval_nonlte_pm_both_bad_mobile);
		ResourceHelper
				.insertString(context, "eval_nonlte_pm_switching_to_wifi", R.string.eval_nonlte_pm_switching_to_wifi);
		ResourceHelper.insertString(context, "eval_nonlte_pm_unmanaged", R.string.eval_nonlte_pm_unmanaged);
		ResourceHelper.insertString(context, "eval_nonlte_pm_manually_selected",
				R.string.eval_nonlte_pm_manually_selected);
		ResourceHelper.insertString(context, "eval_nonlte_pm_managed_wifi", R.string.eval_nonlte_pm_managed_wifi);
		ResourceHelper.insertString(context, "eval_nonlte_pm_both_bad_wifi", R.string.eval_nonlte_pm_both_bad_wifi);
		ResourceHelper.insertString(context, "eval_nonlte_pm_switching_to_mobile",
				R.string.eval_nonlte_pm_switching_to_mobile);
		ResourceHelper.insertString(context, "eval_nonlte_pm_logging_in", R.string.eval_nonlte_pm_logging_in);

		// Seven eval_system_title_ strings. None of them has a matching eval_system_desc_ key in
		// this method.
		ResourceHelper.insertString(context, "eval_system_title_authenticating",
				R.string.eval_system_title_authenticating);
		ResourceHelper.insertString(context, "eval_system_title_connected", R.string.eval_system_title_connected);
		ResourceHelper.insertString(context, "eval_system_title_disconnected", R.string.eval_system_title_disconnected);
		ResourceHelper.insertString(context, "eval_system_title_obtaining_ipaddr",
				R.string.eval_system_title_obtaining_ipaddr);
		ResourceHelper.insertString(context, "eval_system_title_scanning", R.string.eval_system_title_scanning);
		ResourceHelper.insertString(context, "eval_system_title_wifi_enabled", R.string.eval_system_title_wifi_enabled);
		ResourceHelper.insertString(context, "eval_system_title_wifi_disabled", R.string.eval_system_title_wifi_disabled);

		// Eight eval_hotspot_title_ keys. Each suffix appears again in the eval_hotspot_desc_
		// group below, so titles and descriptions pair up by suffix even though the two groups
		// list them in different orders.
		ResourceHelper.insertString(context, "eval_hotspot_title_login_started",
				R.string.eval_hotspot_title_login_started);
		ResourceHelper.insertString(context, "eval_hotspot_title_login_successful",
				R.string.eval_hotspot_title_login_successful);
		ResourceHelper.insertString(context, "eval_hotspot_title_login_none_req",
				R.string.eval_hotspot_title_login_none_req);
		ResourceHelper
				.insertString(context, "eval_hotspot_title_login_no_account", R.string.eval_hotspot_title_login_no_account);
		ResourceHelper.insertString(context, "eval_hotspot_title_login_failed", R.string.eval_hotspot_title_login_failed);
		ResourceHelper
				.insertString(context, "eval_hotspot_title_need_tc_accept", R.string.eval_hotspot_title_need_tc_accept);
		ResourceHelper.insertString(context, "eval_hotspot_title_blacklist_hs", R.string.eval_hotspot_title_blacklist_hs);
		ResourceHelper
				.insertString(context, "eval_hotspot_title_blacklist_inm", R.string.eval_hotspot_title_blacklist_inm);

		// Eight description keys with the same suffixes as the titles above. The blacklist pair
		// comes first here and last among the titles.
		ResourceHelper.insertString(context, "eval_hotspot_desc_blacklist_hs", R.string.eval_hotspot_desc_blacklist_hs);
		ResourceHelper
				.insertString(context, "eval_hotspot_desc_blacklist_inm", R.string.eval_hotspot_desc_blacklist_inm);
		ResourceHelper.insertString(context, "eval_hotspot_desc_login_started",
				R.string.eval_hotspot_desc_login_started);
		ResourceHelper.insertString(context, "eval_hotspot_desc_login_successful",
				R.string.eval_hotspot_desc_login_successful);
		ResourceHelper.insertString(context, "eval_hotspot_desc_login_none_req",
				R.string.eval_hotspot_desc_login_none_req);
		ResourceHelper.insertString(context, "eval_hotspot_desc_login_no_account",
				R.string.eval_hotspot_desc_login_no_account);
		ResourceHelper.insertString(context, "eval_hotspot_desc_login_failed", R.string.eval_hotspot_desc_login_failed);
		ResourceHelper
				.insertString(context, "eval_hotspot_desc_need_tc_accept", R.string.eval_hotspot_desc_need_tc_accept);

		// The motion detection text has one decision key here and a separate eval_motion_detection
		// key below, each with its own R.string id.
		ResourceHelper.insertString(context, "eval_decision_motion_detection", R.string.eval_decision_motion_detection);

		ResourceHelper.insertString(context, "eval_motion_detection", R.string.eval_motion_detection);
		// The eval_desc_android_ strings come in connect/disconnect and enable/disable pairs. A
		// _wrc variant of enable and disable is registered as a further separate key.
		ResourceHelper.insertString(context, "eval_desc_android_connect", R.string.eval_desc_android_connect);
		ResourceHelper.insertString(context, "eval_desc_android_disconnect", R.string.eval_desc_android_disconnect);
		ResourceHelper.insertString(context, "eval_desc_android_enable", R.string.eval_desc_android_enable);
		ResourceHelper.insertString(context, "eval_desc_android_disable", R.string.eval_desc_android_disable);
		ResourceHelper.insertString(context, "eval_desc_android_enable_wrc", R.string.eval_desc_android_enable_wrc);
		ResourceHelper.insertString(context, "eval_desc_android_disable_wrc", R.string.eval_desc_android_disable_wrc);
		// The skipped case has a decision string and a reason string, registered as two keys.
		ResourceHelper.insertString(context, "eval_decision_skipped", R.string.eval_decision_skipped);
		ResourceHelper.insertString(context, "eval_reason_skipped", R.string.eval_reason_skipped);

		/* color */
		ResourceHelper.insertId(context, "eval_red", R.color.eval_red);
		// Colors from R.color go through insertId, so what is registered is the color resource id,
		// not an ARGB value. The same applies to eval_red on the line above.
		ResourceHelper.insertId(context, "eval_green", R.color.eval_green);
		ResourceHelper.insertId(context, "eval_wifi", R.color.eval_wifi);
		ResourceHelper.insertId(context, "eval_mobile", R.color.eval_mobile);
		ResourceHelper.insertId(context, "eval_balanced", R.color.eval_balanced);

		// The two SSL warning strings are a title and a message, registered as separate keys.
		ResourceHelper.insertString(context, "ssl_warning_title", R.string.ssl_warning_title);
		ResourceHelper.insertString(context, "ssl_warning_message", R.string.ssl_warning_message);
		// eval_title_bha is the one title in this group. The eval_desc_bha_ keys that follow carry
		// one description per state or choice.
		ResourceHelper.insertString(context, "eval_title_bha", R.string.eval_title_bha);
		ResourceHelper.insertString(context, "eval_desc_bha_inactive", R.string.eval_desc_bha_inactive);
		ResourceHelper.insertString(context, "eval_desc_bha_idle", R.string.eval_desc_bha_idle);
		ResourceHelper.insertString(context, "eval_desc_bha_measuringtraffic", R.string.eval_desc_bha_measuringtraffic);
		ResourceHelper.insertString(context, "eval_desc_bha_warninguser", R.string.eval_desc_bha_warninguser);
		ResourceHelper.insertString(context, "eval_desc_bha_active", R.string.eval_desc_bha_active);
		ResourceHelper.insertString(context, "eval_desc_bha_dismissed", R.string.eval_desc_bha_dismissed);
		ResourceHelper.insertString(context, "eval_desc_bha_ignore", R.string.eval_desc_bha_ignore);
		ResourceHelper.insertString(context, "eval_desc_bha_disconnect", R.string.eval_desc_bha_disconnect);
		ResourceHelper.insertString(context, "eval_desc_bha_ignore_remember", R.string.eval_desc_bha_ignore_remember);
		ResourceHelper
				.insertString(context, "eval_desc_bha_disconnect_remember", R.string.eval_desc_bha_disconnect_remember);
		// The doubled "bha" in this key matches the R.string name exactly. It must be used as
		// written.
		ResourceHelper.insertString(context, "eval_desc_bha_bha_ignore", R.string.eval_desc_bha_bha_ignore);

		// Two eval_desc_bha_ descriptions for sufficient and insufficient traffic, registered as
		// one more pair.
		ResourceHelper.insertString(context, "eval_desc_bha_traffic_sufficient",
				R.string.eval_desc_bha_traffic_sufficient);
		ResourceHelper.insertString(context, "eval_desc_bha_traffic_insufficient",
				R.string.eval_desc_bha_traffic_insufficient);

		// Profile action title and init success description, followed by the eval_label_ strings.
		ResourceHelper.insertString(context, "eval_title_profile_action", R.string.eval_title_profile_action);
		ResourceHelper.insertString(context, "eval_desc_profile_init_success", R.string.eval_desc_profile_init_success);
		ResourceHelper.insertString(context, "eval_label_mobile", R.string.eval_label_mobile);
		ResourceHelper.insertString(context, "eval_label_wifi", R.string.eval_label_wifi);
		ResourceHelper.insertString(context, "eval_label_none", R.string.eval_label_none);
		ResourceHelper.insertString(context, "eval_label_low", R.string.eval_label_low);
		ResourceHelper.insertString(context, "eval_label_medium", R.string.eval_label_medium);
		ResourceHelper.insertString(context, "eval_label_high", R.string.eval_label_high);
		ResourceHelper.insertString(context, "eval_label_unknown", R.string.eval_label_unknown);
		ResourceHelper.insertString(context, "eval_label_quality", R.string.eval_label_quality);
		// The key order is avg_traffic, while the resource name is eval_label_traffic_avg. This is
		// one of the few keys here that does not equal its R.string name.
		ResourceHelper.insertString(context, "eval_label_avg_traffic", R.string.eval_label_traffic_avg);
		ResourceHelper.insertString(context, "eval_label_next_update", R.string.eval_label_next_update);
		ResourceHelper.insertString(context, "eval_label_being_measured", R.string.eval_label_being_measured);
		ResourceHelper.insertString(context, "eval_label_connected", R.string.eval_label_connected);
		ResourceHelper.insertString(context, "eval_label_disconnected", R.string.eval_label_disconnected);
		// eval_label_connected_to_cvn is registered alongside the plain connected and disconnected
		// labels as its own key.
		ResourceHelper.insertString(context, "eval_label_connected_to_cvn", R.string.eval_label_connected_to_cvn);
		ResourceHelper.insertString(context, "eval_label_initializing", R.string.eval_label_initializing);
		ResourceHelper.insertString(context, "eval_label_wait", R.string.eval_label_wait);
		ResourceHelper.insertString(context, "eval_label_waiting", R.string.eval_label_waiting);
		ResourceHelper.insertString(context, "eval_label_active", R.string.eval_label_active);
		ResourceHelper.insertString(context, "eval_label_inactive", R.string.eval_label_inactive);

		/* String */
		ResourceHelper.insertString(context, "slider_fragment_title", R.string.slider_fragment_title);
		// Fragment titles for the eval screens. slider_fragment_title is on the unnumbered line
		// above.
		ResourceHelper.insertString(context, "eval_status_fragment_title", R.string.eval_status_fragment_title);
		ResourceHelper.insertString(context, "eval_activity_fragment_title", R.string.eval_activity_fragment_title);
		ResourceHelper.insertString(context, "eval_bootcamp_fragment_title", R.string.eval_bootcamp_fragment_title);

		// Here the key and the literal value are the same string, registered under a generated id
		// like the class-name literals earlier.
		ResourceHelper.insertString(context, "ixvirio-test", ResourceHelper.generateId(), "ixvirio-test");

		// ////////////////////////////////////////////
		// Usage Controls
		// ////////////////////////////////////////////
		ResourceHelper.insertId(context, "usage_icon", R.drawable.usage_icon);
		// The usage summary strings include two message variants and three period titles (monthly,
		// weekly, daily). The usage_icon drawable is registered just above.
		ResourceHelper.insertString(context, "usage_summary_message", R.string.usage_summary_message);
		ResourceHelper.insertString(context, "usage_summary_message2", R.string.usage_summary_message2);
		ResourceHelper.insertString(context, "usage_summary_monthly_title", R.string.usage_summary_monthly_title);
		ResourceHelper.insertString(context, "usage_summary_weekly_title", R.string.usage_summary_weekly_title);
		ResourceHelper.insertString(context, "usage_summary_daily_title", R.string.usage_summary_daily_title);

		// saveIds comes after every insert call in the method. Any new registration belongs above
		// this line.
		ResourceHelper.saveIds(context);
	}
}
