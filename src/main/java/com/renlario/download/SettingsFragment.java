/*
 * Shows the preference screen inside a bottom-sheet dialog: onCreateDialog supplies the sheet,
 * onCreateView inflates a container layout, and onActivityCreated places the nested
 * PreferencesFragment into it. PreferencesFragment loads the preference XML, then fills titles and
 * summaries from ResourceStrings and renames each preference to its decoded key. When it is
 * destroyed, it writes the consent switch to ConsentInformation.
 */
package com.renlario.download;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlario.mzy.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class SettingsFragment extends AppCompatDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_popup_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On a restore the child fragment manager recreates the existing child, so adding another
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(getActivity(), PreferencesFragment.class.getName(), getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.setting_content_mn, fragment).commit();
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new SettingsBottomSheet(getActivity(), getTheme());
    }

    static class SettingsBottomSheet extends BottomSheetDialog {
        public SettingsBottomSheet(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int width = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
            // A bottom_sheet_width of 0 or less falls back to full width; the height always fills
            // the window.
            getWindow().setLayout(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public static class PreferencesFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The keys in this resource are the raw resource strings that bindPreference looks up
            // and then replaces.
            addPreferencesFromResource(R.xml.preferences);

        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The final argument is the value used when nothing is saved, so only the
            // pause-on-focus switch starts checked.
            bindPreference(R.string.settings_remember_search_key, ResourceStrings.getDecodedString(getContext(), R.string.settings_remember_search_title), ResourceStrings.getDecodedString(getContext(), R.string.settings_remember_search_summary), false);
            bindPreference(R.string.settings_pause_on_focus_key, ResourceStrings.getDecodedString(getContext(), R.string.settings_pause_on_focus_title), ResourceStrings.getDecodedString(getContext(), R.string.settings_pause_on_focus_summary), true);
            bindPreference(R.string.settings_tag_key, ResourceStrings.getDecodedString(getContext(), R.string.settings_tag_title), ResourceStrings.getDecodedString(getContext(), R.string.settings_tag_summary), false);
            bindPreference(R.string.settings_thumb_key, ResourceStrings.getDecodedString(getContext(), R.string.settings_thumb_title), ResourceStrings.getDecodedString(getContext(), R.string.settings_thumb_summary), false);
            bindPreference(R.string.settings_clear_key, ResourceStrings.getDecodedString(getContext(), R.string.settings_clear_title), ResourceStrings.getDecodedString(getContext(), R.string.settings_clear_summary), false);
            bindPreference(R.string.settings_consent_key, ResourceStrings.getDecodedString(getContext(), R.string.settings_consent_title), ResourceStrings.getDecodedString(getContext(), R.string.settings_consent_summary), false);

            bindTitle(R.string.category_app_settings_key, ResourceStrings.getDecodedString(getContext(), R.string.app_settings_title));
            bindTitle(R.string.category_download_settings_key, ResourceStrings.getDecodedString(getContext(), R.string.download_settings_title));
            bindTitle(R.string.category_notification_settings_key, ResourceStrings.getDecodedString(getContext(), R.string.settings_notification_title));
            bindTitle(R.string.settings_consent_category_key, ResourceStrings.getDecodedString(getContext(), R.string.settings_consent_category_title));
        }

        @Override
        public void onDestroy() {
            // The lookup uses the decoded key because bindPreference has already renamed the
            // preference. This runs on every destroy, so the switch state is written as
            // PERSONALIZED or NON_PERSONALIZED even if the user never touched it.
            boolean isConsentChecked = ((TwoStatePreference)findPreference(ResourceStrings.getDecodedString(getContext(), R.string.settings_consent_key))).isChecked();
            if(isConsentChecked){
                ConsentInformation.getInstance(getContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
            }
            else
            {
                ConsentInformation.getInstance(getContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

            }
            super.onDestroy();
        }

        /**
         * Finds the preference by the raw resource string, then renames it to the decoded string,
         * so later lookups and saved values use the decoded key. A two-state preference is checked
         * from default shared preferences under that key, with defaultValue when unset. A key
         * missing from the XML is skipped without error.
         */
        private void bindPreference(int preferenceKey, String title, String summary, boolean defaultValue) {
            Preference preference = findPreference(getString(preferenceKey));
            if (preference != null) {
                preference.setTitle(title);
                preference.setSummary(summary);
                preference.setKey(ResourceStrings.getDecodedString(getContext(), preferenceKey));
                if (preference instanceof TwoStatePreference) {
                    ((TwoStatePreference) preference).setChecked(PreferenceManager.getDefaultSharedPreferences(getContext())
                            .getBoolean(ResourceStrings.getDecodedString(getContext(), preferenceKey), defaultValue));
                }
            }
        }
        /**
         * Same lookup as bindPreference, but only the title changes and the key stays as in the
         * XML.
         */
        private void bindTitle(int preferenceKey, String title) {
            Preference preference = findPreference(getString(preferenceKey));
            if (preference != null) {
                preference.setTitle(title);
            }
        }
    }
}
