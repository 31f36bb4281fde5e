/*
 * A ListPreference that lets the user tick several entries and stores them as one string, joining
 * the chosen entry values with a fixed separator token. splitValues is the static inverse that
 * other code uses to read such values back. When the dialog is built, restoreCheckedEntries ticks
 * the boxes from the stored value, clicks update checkedItems and may enforce selectionLimit, and
 * onDialogClosed joins the ticked values and saves them if the change listener accepts.
 */
package com.cybevex.cgspeedcamdownloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.util.Arrays;

public class ListPreferenceMultiSelect extends ListPreference {

    /**
     * Runs parallel to the entry values by index; setEntries recreates it so its length follows
     * the entries.
     */
    private boolean[] checkedItems;
    /**
     * Only values above zero are enforced; the default -1 behaves like 0 and allows any number.
     */
    public Integer selectionLimit = -1; // limit of selectable checkbox, set to 0 to disable
    boolean regionSelector = false;

    public ListPreferenceMultiSelect(Context context) {
        this(context, null);
    }

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkedItems = new boolean[getEntries() == null ? 0 : getEntries().length];

        // regionSelector comes from an app-namespace XML attribute and, when true, replaces the
        // dialog title with the region_header layout.
        regionSelector = attrs != null && attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "regionSelector", false);
    }

    private void restoreCheckedEntries() {
        CharSequence[] entryValues = getEntryValues();
        Arrays.fill(checkedItems, false);

        if (getValue() == null) return;
        String[] vals = splitValues(getValue());

        if (vals != null) {

            for (int j = 0; j < vals.length; j++) {
                // Stored values are trimmed before comparison, and any value that matches no entry
                // is ignored.
                String val = vals[j].trim();
                for (int i = 0; i < entryValues.length; i++) {
                    CharSequence entry = entryValues[i];
                    if (entry.equals(val)) {
                        checkedItems[i] = true;
                        break;
                    }
                }

            }
        }

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();
        if (positiveResult && entryValues != null) {
            StringBuffer value = new StringBuffer();
            for (int i = 0; i < entryValues.length; i++) {
                if (checkedItems[i]) {
                    CharSequence val = entryValues[i];
                    value.append(val).append("OV=I=XseparatorX=I=VO");
                }
            }

            if (callChangeListener(value)) {
                String val = value.toString();
                if (val.length() > 0) {
                    // The trailing separator is cut, so ticking values a and c saves "a",
                    // separator, "c"; ticking nothing saves "", which splitValues turns into null.
                    // The change listener still receives the buffer with that trailing separator
                    // attached.
                    val = val.substring(0, val.length() - "OV=I=XseparatorX=I=VO".length());
                }
                setValue(val);
            }
        }
    }

    public static String[] splitValues(CharSequence val) {
        // Only the empty string yields null; any other text, even a single space, is split into at
        // least one element.
        return ("".equals(val) ? null : ((String) val).split("OV=I=XseparatorX=I=VO"));
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        restoreCheckedEntries();

        if (regionSelector) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.region_header, null);

            builder.setCustomTitle(view);
        }

        builder.setMultiChoiceItems(entries, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            //на клик по пункту
            public void onClick(DialogInterface dialog, int which, boolean val) {
                checkedItems[which] = val;
                if (selectionLimit > 0) {

                    AlertDialog realDialog = (AlertDialog) dialog;//чтобы достать listview для отмены чекнутого элемента, если
                    //превышен лимит

                    int count = 0;
                    for (int i = 0; i < entryValues.length; i++) {
                        if (checkedItems[i]) {
                            count++;
                        }
                    }
                    // Only a click that ticks a box and pushes the count past the limit is undone,
                    // and both the array and the list view are reset so they stay in agreement.
                    if (count > selectionLimit && val) {

                        Toast.makeText(ListPreferenceMultiSelect.this.getContext(), R.string.parametr_limit, Toast.LENGTH_SHORT).show();//тут возможно какойто другой способ отображения
                        //сообщения

                        checkedItems[which] = false;
                        realDialog.getListView().setItemChecked(which, false);

                    }
                }
            }
        });
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // Keeping the array the same length as the new entries keeps index-based lookups in the
        // other methods valid.
        checkedItems = new boolean[entries.length];
    }
}
