/*
 * Edits an Address with five text fields and a country spinner. setup fills the widgets from the
 * given address and only then attaches the watchers and the spinner listener. After that, every
 * text change or country selection rebuilds a whole new Address from all six widgets and passes it
 * to the listener. The listener is a no-op until setOnAddressChangedListener replaces it, and no
 * change is reported before setup has run.
 */
package com.meltetec.android.subscribe.form.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.meltetec.android.subscribe.form.FormSpinnerAdapter;
import com.meltetec.android.subscribe.model.Address;
import com.meltetec.chimpadeedoo.R;

import java.util.Arrays;
import java.util.List;

public class AddressView extends FrameLayout {

    private EditText mLine1EditText;
    private EditText mLine2EditText;
    private EditText mCityEditText;
    private EditText mStateEditText;
    private EditText mZipCodeEditText;
    private Spinner mCountrySpinner;
    /**
     * onTextChanged fires on every keystroke, so the listener gets a full address snapshot after
     * each single character change.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onAddressChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Any selection, including one the spinner makes by itself after its adapter is set, triggers
     * a full address report.
     */
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onAddressChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private OnAddressChangedListener mDummyOnAddressChangedListener = new OnAddressChangedListener() {
        @Override
        public void onAddressChanged(Address address) {
        }
    };
    private OnAddressChangedListener mListener = mDummyOnAddressChangedListener;
    /**
     * Replaced by setup and then by each rebuilt address; the listener always gets the current
     * instance.
     */
    private Address mAddress = new Address();

    public AddressView(Context context) {
        this(context, null);
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.view_address, this, true);

        mLine1EditText = (EditText) findViewById(R.id.view_address_line1_edittext);
        mLine2EditText = (EditText) findViewById(R.id.view_address_line2_edittext);
        mCityEditText = (EditText) findViewById(R.id.view_address_city_edittext);
        mStateEditText = (EditText) findViewById(R.id.view_address_state_edittext);
        mZipCodeEditText = (EditText) findViewById(R.id.view_address_zip_code_edittext);
        mCountrySpinner = (Spinner) findViewById(R.id.view_address_countries_spinner);
    }

    /**
     * Setting the texts before adding the watchers keeps the initial fill from producing change
     * reports. A country missing from the array, including an empty or null one, falls back to
     * index 0; for example, with a null country indexOf returns -1 and the first entry is
     * selected.
     */
    public void setup(Address address) {
        mAddress = address;

        String label = getContext().getString(R.string.country);
        String[] countries = getResources().getStringArray(R.array.countries_array);

        List<String> countryList = Arrays.asList(countries);

        int countryIndex = countryList.indexOf(address.getCountry());
        if (countryIndex == -1) countryIndex = 0;

        FormSpinnerAdapter countryAdapter = new FormSpinnerAdapter(getContext(), countryList, label);

        mLine1EditText.setText(address.getLine1());
        mLine2EditText.setText(address.getLine2());
        mCityEditText.setText(address.getCity());
        mStateEditText.setText(address.getState());
        mZipCodeEditText.setText(address.getZipCode());
        mCountrySpinner.setSelection(countryIndex);

        mLine1EditText.addTextChangedListener(mTextWatcher);
        mLine2EditText.addTextChangedListener(mTextWatcher);
        mCityEditText.addTextChangedListener(mTextWatcher);
        mStateEditText.addTextChangedListener(mTextWatcher);
        mZipCodeEditText.addTextChangedListener(mTextWatcher);

        mCountrySpinner.setAdapter(countryAdapter);
        // Applied again once the adapter holds the entries, so the chosen index refers to the list
        // the spinner now shows.
        mCountrySpinner.setSelection(countryIndex);
        // Installed last, so the selections made during setup are not reported through this
        // listener.
        mCountrySpinner.setOnItemSelectedListener(mOnItemSelectedListener);
    }

    public void setOnAddressChangedListener(OnAddressChangedListener listener) {
        this.mListener = listener;
    }

    private void onAddressChanged() {
        // Every field is read fresh, so the new address reflects the change that triggered the
        // call together with all other current values.
        String line1 = mLine1EditText.getText().toString();
        String line2 = mLine2EditText.getText().toString();
        String city = mCityEditText.getText().toString();
        String state = mStateEditText.getText().toString();
        String zipCode = mZipCodeEditText.getText().toString();
        String country = (String) mCountrySpinner.getSelectedItem();
        // The en dash entry stands for "no country selected"
        if (country.equals("\u2013")) {
            country = "";
        }

        // A new object each time, so addresses handed out earlier are never changed afterwards.
        mAddress = new Address(line1, line2, city, state, zipCode, country);

        mListener.onAddressChanged(mAddress);
    }

    public interface OnAddressChangedListener {
        void onAddressChanged(Address address);
    }

}
