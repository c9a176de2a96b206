/*
 * Shows one voice as a radio-button row in the TTS settings list and keeps a single selection
 * across rows. The settings screen acts as SelectionHost and holds the currently checked button
 * and the saved cap key. getView syncs each row's button to that key. A user check unchecks the
 * previous button, saves this row's key and fires the preference change listener.
 */
package com.baidu.android.speechengine.tts;

import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.baidu.android.speechengine.R;

public class TtsVoicePreference extends Preference {

    private final SelectionHost host;

    private final TextToSpeechSettings settings;
    private final VoiceInfo voice;
    private RadioButton radioButton;

    /**
     * True while getView sets the button state, so onVoiceChecked ignores that change and neither
     * saves nor notifies.
     */
    private volatile boolean updating;

    public TtsVoicePreference(TextToSpeechSettings settings, VoiceInfo voice) {
        super(settings);
        setLayoutResource(R.layout.preference_tts_voicedata);
        host = settings;
        this.settings = settings;
        this.voice = voice;

        updating = false;
        // The preference key is the voice's cap key, which is compared with the host's saved key
        // to decide which row is checked.
        setKey(this.voice.capKey);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        if (host == null) {
            throw new IllegalStateException("Call to getView() before a call to"
                                            + "setSharedState()");
        }

        final View layout = super.getView(convertView, parent);

        RadioButton button = (RadioButton) layout.findViewById(R.id.tts_engine_radiobutton);
        button.setOnCheckedChangeListener(checkedListener);
        button.setText(settings.getVoiceTitle(voice));

        boolean checked = getKey().equals(host.getCapKey());
        if (checked) {
            host.setCheckedButton(button);
        } else if (host.getCheckedButton() == button) {
            // a recycled row now shows another voice
            host.setCheckedButton(null);
        }

        updating = true;
        button.setChecked(checked);
        updating = false;

        radioButton = button;

        return layout;
    }

    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            TtsVoicePreference.this.onVoiceChecked(buttonView, isChecked);
        }
    };

    private void onVoiceChecked(CompoundButton buttonView, boolean isChecked) {
        if (updating) {
            return;
        }

        // Events from the button already recorded as checked are ignored, as are unchecked events,
        // so only a newly checked row changes the selection.
        final Checkable checkable = host.getCheckedButton();
        if (checkable == buttonView) {
            return;
        }

        if (isChecked) {
            if(checkable != null) {
                checkable.setChecked(false);
            }

            host.setCheckedButton(buttonView);
            host.saveCapKey(getKey());

            // Passes the host's current key, read after saveCapKey.
            callChangeListener(host.getCapKey());
        }
    }

    /**
     * Shared by every row of the list, since only the host knows which button is checked across
     * rows.
     */
    public interface SelectionHost {
        Checkable getCheckedButton();
        void setCheckedButton(Checkable button);
        void saveCapKey(String capKey);
        String getCapKey();
    }
}
