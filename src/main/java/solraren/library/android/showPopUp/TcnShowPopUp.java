/*
 * Shows modal Android dialogs for picking or typing a value: euro amounts from a list or by
 * typing, free text, an icon list, a label/value list, an image preview, an IP address with port,
 * yes/no, and a PIN check. Each method inflates a layout found by name in the calling activity's
 * package, finds its views by name, and wires click and text listeners. On confirm, a dialog
 * writes its answer into a public result field, calls OnDoIt (list dialogs call OnSelectIt with
 * the row index instead), then dismisses itself. A caller subclasses, overrides those hooks and
 * reads the result fields there. Amounts are integer cents, turned into display text by the euro
 * conversion helpers.
 */
package solraren.library.android.showPopUp;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.File;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import solraren.library.utility.TcnEuroConversion;
import solraren.library.utility.TcnNetwork;
import solraren.library.utility.TcnNumbersConversion;

/**
 * One instance holds a single set of result fields for every dialog it opens, and nothing here
 * clears them between dialogs, so a hook should read only the field its own dialog sets.
 */
public class TcnShowPopUp {

    /**
     * Set in cents by the two amount dialogs, and to the typed number by the PIN dialog, just
     * before OnDoIt runs.
     */
    public int IntResult = 0;
    /**
     * True or false from the yes/no buttons, or whether the typed PIN equalled the generated one.
     */
    public boolean BooleanResult = false;
    /**
     * Written by the IP dialog on every confirm tap, including taps whose address then fails
     * validation.
     */
    public String StrResultAddress = "";
    public String StrResultPort = "";
    public String StrResultAddressPort = "";
    /**
     * Text taken from whichever edit field was visible in the text dialogs.
     */
    public String StrResult = "";

    //TcnEuroNumberPicker
    public void TcnEuroNumberPickerShowPopUp(final Activity activity, final String aText, int defaultValue, final int aMinValue, final int aMaxValue, final int mStep, final int mAddSubStep, int aIconReso) {
        //pop up
        LayoutInflater tInflater = LayoutInflater.from(activity);
        // The layout and every view id are looked up by name at run time in the activity's own
        // package, so the host app must ship resources with exactly these names.
        int aLayoutId = activity.getResources().getIdentifier("tcn_library_android_popup_numberpicker", "layout", activity.getPackageName());
        View tView = tInflater.inflate(aLayoutId, null);
        AlertDialog.Builder tAlertBuilder = new AlertDialog.Builder(activity);
        tAlertBuilder.setView(tView);
        // show() creates and displays the dialog at once; the view was already inflated, so the
        // lookups that follow still find its children.
        final AlertDialog tAlertDialog = tAlertBuilder.show();

        int doIt = activity.getResources().getIdentifier("popup_numberpicker_layout_doit", "id", activity.getPackageName());
        final LinearLayout llDoit = (LinearLayout) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberpicker_imageview_doit", "id", activity.getPackageName());
        final ImageView ivDoit = (ImageView) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberpicker_textview_doit", "id", activity.getPackageName());
        final TextView tvDoit = (TextView) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberpicker_value", "id", activity.getPackageName());
        final NumberPicker npValue = (NumberPicker) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberpicker_addstep", "id", activity.getPackageName());
        final ImageView ivStepIncValue = (ImageView) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberpicker_substep", "id", activity.getPackageName());
        final ImageView ivStepDecValue = (ImageView) tView.findViewById(doIt);

        ivDoit.setImageResource(aIconReso);
        // Number of selectable amounts: min 0, max 500, step 50 gives 500/50+1 = 11 entries (0 to
        // 500). When the range isn't a multiple of the step, the top entry stays below max: min 0,
        // max 120, step 50 gives 3 entries (0, 50, 100). A zero mStep throws ArithmeticException
        // here.
        int aCalcNumeroDiElementi = ((aMaxValue - aMinValue) / mStep) + 1;
        int index = 0;
        int indexdefault = 0;
        npValue.setValue(0);//Imposto il picker all'inizio della lista
        String[] nums = new String[aCalcNumeroDiElementi];
        int aTMPValue = aMinValue;
        // Builds one label per index and remembers the index whose amount equals defaultValue;
        // when no entry equals it, indexdefault stays 0 and aMinValue is preselected. index always
        // equals i.
        for (int i = 0; i < nums.length; i++) {
            if (aTMPValue == defaultValue) {
                indexdefault = index;
            }
            nums[i] = TcnEuroConversion.TcnLongIntToEuroCent(aTMPValue);
            index = index + 1;
            aTMPValue = aTMPValue + mStep;
        }
        // The picker's range is 0 to count-1, one index per label in nums, so its value is a list
        // position and never an amount.
        npValue.setDisplayedValues(nums);
        npValue.setMinValue(0);
        npValue.setMaxValue(aCalcNumeroDiElementi - 1);
        npValue.setValue(indexdefault);
        // The picker value is the list index, so the shown amount is aMinValue plus index times
        // mStep. With min 0 and step 50, index 3 shows 150 cents.
        tvDoit.setText(aText + " " + TcnEuroConversion.TcnLongIntToEuroCent(aMinValue + npValue.getValue() * mStep) + "\u20ac");

        llDoit.setClickable(true);

        // Keeps the confirm label in step with the picker while the user scrolls; newVal is an
        // index, so it is converted back to cents the same way.
        npValue.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        tvDoit.setText(aText + " " + TcnEuroConversion.TcnLongIntToEuroCent(aMinValue + newVal * mStep) + "\u20ac");
                    }
                }
        );

        llDoit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //*** DO IT!!! ***
                IntResult = aMinValue + npValue.getValue() * mStep;
                OnDoIt();
                tAlertDialog.dismiss();
            }
        });

        ivStepIncValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //*** ADD STEP!!! ***
                npValue.setValue(npValue.getValue() + mAddSubStep / mStep);
                tvDoit.setText(aText + " " + TcnEuroConversion.TcnLongIntToEuroCent(aMinValue + npValue.getValue() * mStep) + "\u20ac");
            }
        });

        ivStepDecValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //*** SUB STEP!!! ***
                npValue.setValue(npValue.getValue() - mAddSubStep / mStep);
                tvDoit.setText(aText + " " + TcnEuroConversion.TcnLongIntToEuroCent(aMinValue + npValue.getValue() * mStep) + "\u20ac");
            }
        });

    }

    //TcnEuroNumberInput
    public void TcnEuroNumberInputShowPopUp(final Activity activity, final String aText, int defaultValue, final int aMinValue, final int aMaxValue, final int aAddStep, int aIconReso) {
        //pop up
        LayoutInflater tInflater = LayoutInflater.from(activity);
        // A one-element array, because the anonymous listeners can only capture effectively final
        // locals; the text watcher, both step buttons and confirm all share this cents value
        // through it.
        final int[] actualValue = {defaultValue};
        int aLayoutId = activity.getResources().getIdentifier("tcn_library_android_popup_numberinput", "layout", activity.getPackageName());
        View tView = tInflater.inflate(aLayoutId, null);
        AlertDialog.Builder tAlertBuilder = new AlertDialog.Builder(activity);
        tAlertBuilder.setView(tView);
        final AlertDialog tAlertDialog = tAlertBuilder.show();

        int doIt = activity.getResources().getIdentifier("popup_numberinput_layout_doit", "id", activity.getPackageName());
        final LinearLayout llDoit = (LinearLayout) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberinput_imageview_doit", "id", activity.getPackageName());
        final ImageView ivDoit = (ImageView) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberinput_edittext", "id", activity.getPackageName());
        final EditText etValue = (EditText) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberinput_textview_doit", "id", activity.getPackageName());
        final TextView tvDoit = (TextView) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberinput_addstep", "id", activity.getPackageName());
        final ImageView ivAddStep = (ImageView) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberinput_substep", "id", activity.getPackageName());
        final ImageView ivSubStep = (ImageView) tView.findViewById(doIt);
        // Attaches a decimal filter built for 5 and 1; it replaces any input filters the layout
        // declared on this field.
        TcnDecimalDigitsInputFilter TcnFilter = new TcnDecimalDigitsInputFilter(5, 1);//5 numbers - 1 decimal
        etValue.setFilters(new InputFilter[]{TcnFilter});

        etValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Parses the typed euro text, multiplies by 100 and truncates with the int cast,
                // so "12.5" gives 1250. The result is then clamped: with max 5000, typing "75"
                // gives 7500 and becomes 5000. Only the label shows the clamped value; the field
                // keeps what was typed.
                actualValue[0] = (int) (TcnNumbersConversion.TcnStringToFloat(String.valueOf(etValue.getText())) * 100);
                if (actualValue[0] > aMaxValue) {
                    actualValue[0] = aMaxValue;
                }
                if (actualValue[0] < aMinValue) {
                    actualValue[0] = aMinValue;
                }
                tvDoit.setText(aText + " " + TcnEuroConversion.TcnLongIntToEuroCentDot(actualValue[0]) + "\u20ac");
            }
        });

        tvDoit.setText(aText + " " + TcnEuroConversion.TcnLongIntToEuroCentDot(actualValue[0]) + "\u20ac");
        // The watcher is already attached, so this setText fires it, and actualValue is re-derived
        // from the formatted default and clamped to the range.
        etValue.setText(TcnEuroConversion.TcnLongIntToEuroCentDot(actualValue[0]));
        ivDoit.setImageResource(aIconReso);

        llDoit.setClickable(true);
        llDoit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //*** DO IT!!! ***
                IntResult = actualValue[0];
                OnDoIt();
                tAlertDialog.dismiss();
            }
        });

        ivAddStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //*** ADD STEP!!! ***
                actualValue[0] = actualValue[0] + aAddStep;
                if (actualValue[0] > aMaxValue) {
                    actualValue[0] = aMaxValue;
                }
                tvDoit.setText(aText + " " + TcnEuroConversion.TcnLongIntToEuroCentDot(actualValue[0]) + "\u20ac");
                etValue.setText(TcnEuroConversion.TcnLongIntToEuroCentDot(actualValue[0]));
            }
        });

        ivSubStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //*** SUB STEP!!! ***
                actualValue[0] = actualValue[0] - aAddStep;
                if (actualValue[0] < aMinValue) {
                    actualValue[0] = aMinValue;
                }
                tvDoit.setText(aText + " " + TcnEuroConversion.TcnLongIntToEuroCentDot(actualValue[0]) + "\u20ac");
                etValue.setText(TcnEuroConversion.TcnLongIntToEuroCentDot(actualValue[0]));
            }
        });
    }

    //TcnText
    public void TcnTextShowPopUp(final Activity activity, final String aText, String aDefValue, int aIconReso, boolean changeLanguage, boolean aOnlyNumber, int aMaxLength, boolean aCapCharacters) {
        // Two edit fields share this layout, and changeLanguage decides which one is shown and
        // read. The number-only and length options apply to etValue1 alone; etValue2 gets only the
        // capitals option. Both fields start with aDefValue.
        LayoutInflater tInflater = LayoutInflater.from(activity);
        int aLayoutId = activity.getResources().getIdentifier("tcn_library_android_popup_text", "layout", activity.getPackageName());
        View tView = tInflater.inflate(aLayoutId, null);
        AlertDialog.Builder tAlertBuilder = new AlertDialog.Builder(activity);
        tAlertBuilder.setView(tView);
        final AlertDialog tAlertDialog = tAlertBuilder.show();
        int doIt = activity.getResources().getIdentifier("popup_text_layout_doit", "id", activity.getPackageName());
        final LinearLayout llDoit = (LinearLayout) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_text_imageview_doit", "id", activity.getPackageName());
        final ImageView ivDoit = (ImageView) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_text_textview_doit", "id", activity.getPackageName());
        final TextView tvDoit = (TextView) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_text_value1", "id", activity.getPackageName());
        final EditText etValue1 = (EditText) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_text_value2", "id", activity.getPackageName());
        final EditText etValue2 = (EditText) tView.findViewById(doIt);

        ivDoit.setImageResource(aIconReso);

        etValue1.setText(aDefValue);
        etValue2.setText(aDefValue);
        tvDoit.setText(aText);

        llDoit.setClickable(true);

        if (aOnlyNumber) {
            etValue1.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // A length of 0 means no limit. setFilters replaces any filters the layout gave etValue1.
        if (aMaxLength != 0) {
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(aMaxLength);
            etValue1.setFilters(fArray);
        }

        if (aCapCharacters) {
            // Runs after the number-only step, so when both aOnlyNumber and aCapCharacters are
            // set, etValue1 ends up with a capital-letter text input type instead of the number
            // type.
            etValue1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            etValue2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }

        // Only one field is ever visible. The confirm handler relies on this: it reads whichever
        // field is showing.
        if (!changeLanguage) {
            etValue1.setVisibility(View.VISIBLE);
            etValue2.setVisibility(View.GONE);
        } else {
            etValue1.setVisibility(View.GONE);
            etValue2.setVisibility(View.VISIBLE);
        }

        llDoit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //*** DO IT!!! ***
                if (etValue1.getVisibility() == View.VISIBLE) {
                    StrResult = etValue1.getText().toString();
                } else {
                    StrResult = etValue2.getText().toString();
                }
                OnDoIt();
                tAlertDialog.dismiss();
            }
        });
    }

    /**
     * Shortcut with no number-only input and a length of 0, which means no length limit.
     */
    public void TcnTextShowPopUp(final Activity activity, final String aText, String aDefValue, int aIconReso, boolean changeLanguage, boolean aCapCharacters) {
        TcnTextShowPopUp(activity, aText, aDefValue, aIconReso, changeLanguage, false, 0, aCapCharacters);
    }

    //TcnIcons
    public void TcnIconsShowPopUp(final Activity activity, final String[] aText, final int[] aIcons) {
        // Adds one clickable row per entry of aText. aIcons is read at the same index, so it must
        // have at least as many entries; an empty aText shows no rows.
        LayoutInflater tInflater = LayoutInflater.from(activity);
        int aLayoutId = activity.getResources().getIdentifier("tcn_library_android_popup_icons", "layout", activity.getPackageName());
        View tView = tInflater.inflate(aLayoutId, null);
        AlertDialog.Builder tAlertBuilder = new AlertDialog.Builder(activity);
        tAlertBuilder.setView(tView);
        final AlertDialog tAlertDialog = tAlertBuilder.show();

        int id = activity.getResources().getIdentifier("popup_icons_layout_main", "id", activity.getPackageName());
        final LinearLayout llIcons = (LinearLayout) tView.findViewById(id);

        for (int i = 0; i < aText.length; i++) {
            // A final copy of the loop index, so each row's listener reports its own position.
            final int ITMP = i;

            LinearLayout llItem = new LinearLayout(activity);
            llItem.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Height is set in pixels and overrides the MATCH_PARENT passed just above.
            params.height = 120;
            params.setMargins(0, 5, 0, 5);
            llItem.setLayoutParams(params);
            llIcons.addView(llItem);

            ImageView ivItem = new ImageView(activity);
            ivItem.setImageResource(aIcons[i]);
            llItem.addView(ivItem);

            TextView tvItem = new TextView(activity);
            tvItem.setText(aText[i]);
            tvItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
            tvItem.setGravity(Gravity.CENTER);
            tvItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            llItem.addView(tvItem);

            llItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //*** Select ICON!!!***
                    OnSelectIt(ITMP);
                    tAlertDialog.dismiss();
                }
            });
        }
    }

    //TcnImage
    public void TcnImageShowPopUp(final Activity activity, final String aText, String aImage, int aIconReso, boolean inputEdit) {

        //pop up
        LayoutInflater tInflater = LayoutInflater.from(activity);
        // Sets no result field; confirming only runs OnDoIt and closes the dialog.
        int aLayoutId = activity.getResources().getIdentifier("tcn_library_android_popup_image", "layout", activity.getPackageName());
        View tView = tInflater.inflate(aLayoutId, null);
        AlertDialog.Builder tAlertBuilder = new AlertDialog.Builder(activity);
        tAlertBuilder.setView(tView);
        final AlertDialog tAlertDialog = tAlertBuilder.show();

        int doIt = activity.getResources().getIdentifier("popup_image_imageview_value", "id", activity.getPackageName());
        final ImageView ivValue = (ImageView) tView.findViewById(doIt);

        doIt = activity.getResources().getIdentifier("popup_image_layout_doit", "id", activity.getPackageName());
        final LinearLayout llDoit = (LinearLayout) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_image_imageview_doit", "id", activity.getPackageName());
        final ImageView ivDoit = (ImageView) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_image_textview_doit", "id", activity.getPackageName());
        final TextView tvDoit = (TextView) tView.findViewById(doIt);

        ivDoit.setImageResource(aIconReso);
        tvDoit.setText(aText);
        llDoit.setClickable(true);

        File file = new File(aImage);
        // When no file exists at aImage, the image view keeps whatever the layout gave it.
        if (file.exists()) {
            ivValue.setImageURI(Uri.fromFile(file));
        }

        llDoit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //*** DO IT!!! ***
                OnDoIt();
                tAlertDialog.dismiss();
            }
        });
    }

    //TcnTextValue
    public void TcnTextValueShowPopUp(final Activity activity, final String[] aText, final String[] aValue, final String aTextPopUp, int aIconReso) {
        // Builds one row per aText entry, label on the left and aValue at the same index on the
        // right, so aValue needs at least as many entries. Picking a row reports its index the
        // same way as the icon list.
        LayoutInflater tInflater = LayoutInflater.from(activity);
        int aLayoutId = activity.getResources().getIdentifier("tcn_library_android_popup_textvalue", "layout", activity.getPackageName());
        View tView = tInflater.inflate(aLayoutId, null);
        AlertDialog.Builder tAlertBuilder = new AlertDialog.Builder(activity);
        tAlertBuilder.setView(tView);
        final AlertDialog tAlertDialog = tAlertBuilder.show();
        int id = activity.getResources().getIdentifier("popup_textvalue_imageview_header", "id", activity.getPackageName());
        final ImageView ivHeader = (ImageView) tView.findViewById(id);
        ivHeader.setImageResource(aIconReso);

        id = activity.getResources().getIdentifier("popup_textvalue_textview_header", "id", activity.getPackageName());
        final TextView tvHeader = (TextView) tView.findViewById(id);
        tvHeader.setText(aTextPopUp);

        id = activity.getResources().getIdentifier("popup_textvalue_layout_main", "id", activity.getPackageName());
        final LinearLayout llTextValue = (LinearLayout) tView.findViewById(id);


        for (int i = 0; i < aText.length; i++) {
            final int ITMP = i;

            LinearLayout llItem = new LinearLayout(activity);
            llItem.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Rows are 60 pixels high, with 10-pixel side margins.
            params.height = 60;
            params.setMargins(10, 0, 10, 0);
            llItem.setLayoutParams(params);
            llTextValue.addView(llItem);

            TextView txTCI = new TextView(activity);
            txTCI.setText(aText[i]);
            txTCI.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            txTCI.setGravity(Gravity.LEFT);
            txTCI.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            llItem.addView(txTCI);

            TextView txVAL = new TextView(activity);
            txVAL.setText(aValue[i]);
            txVAL.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            txVAL.setGravity(Gravity.RIGHT);
            txVAL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            llItem.addView(txVAL);

            llItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the 0-based row index to the hook and then closes the dialog.
                    OnSelectIt(ITMP);
                    tAlertDialog.dismiss();
                }
            });
        }
    }

    //TcnNetIp
    public void TcnNetIpShowPopUp(final Activity activity, String aTcnAddress, String aTcnPort) {
        LayoutInflater tInflater = LayoutInflater.from(activity);
        int aLayoutId = activity.getResources().getIdentifier("tcn_library_android_popup_netip", "layout", activity.getPackageName());
        // The confirm icon is looked up by name among the host package's drawables, not passed in
        // by the caller.
        int aIconId = activity.getResources().getIdentifier("icon_ipaddress", "drawable", activity.getPackageName());
        View tView = tInflater.inflate(aLayoutId, null);
        AlertDialog.Builder tAlertBuilder = new AlertDialog.Builder(activity);
        tAlertBuilder.setView(tView);
        final AlertDialog tAlertDialog = tAlertBuilder.show();

        int id;
        id = activity.getResources().getIdentifier("popup_netip_imageview_doit", "id", activity.getPackageName());
        final ImageView ivDoit = (ImageView) tView.findViewById(id);
        id = activity.getResources().getIdentifier("popup_netip_edittext_address", "id", activity.getPackageName());
        final EditText etAddress = (EditText) tView.findViewById(id);
        id = activity.getResources().getIdentifier("popup_netip_edittext_port", "id", activity.getPackageName());
        final EditText etPort = (EditText) tView.findViewById(id);

        ivDoit.setImageResource(aIconId);
        ivDoit.setClickable(true);

        ivDoit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //*** DO IT!!! ***
                StrResultAddress = etAddress.getText().toString();
                StrResultPort = etPort.getText().toString();
                StrResultAddressPort = StrResultAddress + ":" + StrResultPort;

                // Only an "address:port" string accepted by TcnNetwork runs OnDoIt and closes the
                // dialog. Otherwise the tap does nothing visible and the user can edit and tap
                // again.
                if (TcnNetwork.TcnIsValidIpAddressPort(StrResultAddressPort)) {
                    OnDoIt();
                    tAlertDialog.dismiss();
                }
            }
        });
    }

    //TcnShow
    public void TcnShowPopUp(final Activity activity, final String aText, String aDefValue, int aIconReso, boolean changeLanguage, boolean aOnlyNumber, int aMaxLength) {
        // Same text dialog as TcnTextShowPopUp, without the capital-letters option.
        LayoutInflater tInflater = LayoutInflater.from(activity);
        int aLayoutId = activity.getResources().getIdentifier("tcn_library_android_popup_text", "layout", activity.getPackageName());
        View tView = tInflater.inflate(aLayoutId, null);
        AlertDialog.Builder tAlertBuilder = new AlertDialog.Builder(activity);
        tAlertBuilder.setView(tView);
        final AlertDialog tAlertDialog = tAlertBuilder.show();
        int doIt = activity.getResources().getIdentifier("popup_text_layout_doit", "id", activity.getPackageName());
        final LinearLayout llDoit = (LinearLayout) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_text_imageview_doit", "id", activity.getPackageName());
        final ImageView ivDoit = (ImageView) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_text_textview_doit", "id", activity.getPackageName());
        final TextView tvDoit = (TextView) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_text_value1", "id", activity.getPackageName());
        final EditText etValue1 = (EditText) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_text_value2", "id", activity.getPackageName());
        final EditText etValue2 = (EditText) tView.findViewById(doIt);

        ivDoit.setImageResource(aIconReso);

        etValue1.setText(aDefValue);
        etValue2.setText(aDefValue);
        tvDoit.setText(aText);

        llDoit.setClickable(true);

        if (aOnlyNumber) {
            etValue1.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        if (aMaxLength != 0) {
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(aMaxLength);
            etValue1.setFilters(fArray);
        }

        if (!changeLanguage) {
            etValue1.setVisibility(View.VISIBLE);
            etValue2.setVisibility(View.GONE);
        } else {
            etValue1.setVisibility(View.GONE);
            etValue2.setVisibility(View.VISIBLE);
        }

        llDoit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //*** DO IT!!! ***
                if (etValue1.getVisibility() == View.VISIBLE) {
                    StrResult = etValue1.getText().toString();
                } else {
                    StrResult = etValue2.getText().toString();
                }
                OnDoIt();
                tAlertDialog.dismiss();
            }
        });
    }

    //TcnYesNo
    public void TcnYesNoShowPopUp(final Activity activity, final String aTcnStrText, int aTcnIconReso) {
        LayoutInflater tInflater = LayoutInflater.from(activity);
        int aLayoutId = activity.getResources().getIdentifier("tcn_library_android_popup_yesno", "layout", activity.getPackageName());
        View tView = tInflater.inflate(aLayoutId, null);
        AlertDialog.Builder tAlertBuilder = new AlertDialog.Builder(activity);
        tAlertBuilder.setView(tView);
        final AlertDialog tAlertDialog = tAlertBuilder.show();

        int id = activity.getResources().getIdentifier("popup_yesno_imageview_doit", "id", activity.getPackageName());
        final ImageView ivDoit = (ImageView) tView.findViewById(id);
        id = activity.getResources().getIdentifier("popup_yesno_textview_doit", "id", activity.getPackageName());
        final TextView tvDoit = (TextView) tView.findViewById(id);
        id = activity.getResources().getIdentifier("popup_yesno_do_yes", "id", activity.getPackageName());
        final ImageView ivYes = (ImageView) tView.findViewById(id);
        id = activity.getResources().getIdentifier("popup_yesno_do_no", "id", activity.getPackageName());
        final ImageView ivNo = (ImageView) tView.findViewById(id);

        tvDoit.setText(aTcnStrText);
        ivDoit.setImageResource(aTcnIconReso);
        ivYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //*** DO IT!!! ***
                BooleanResult = true;
                OnDoIt();
                tAlertDialog.dismiss();
            }
        });
        ivNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //*** DO IT!!! ***
                BooleanResult = false;
                OnDoIt();
                tAlertDialog.dismiss();
            }
        });
    }

    //TcnPinInput
    public void TcnPinInputShowPopUp(final Activity activity, final String aTcnStrText, int aTcnIconReso) {


        Random tTcnRandomGenerator = new Random();
        // nextInt(9998) returns 0 to 9997, so the +1 gives a PIN from 1 to 9998.
        int tTcnPinNFC = tTcnRandomGenerator.nextInt(9998) + 1;
        final int NfcTCP = tTcnPinNFC;

        LayoutInflater tInflater = LayoutInflater.from(activity);
        // Starts out holding the generated PIN; the watcher below overwrites it.
        final int[] actualValue = {NfcTCP};
        int aLayoutId = activity.getResources().getIdentifier("tcn_library_android_popup_numberinput", "layout", activity.getPackageName());
        View tView = tInflater.inflate(aLayoutId, null);
        AlertDialog.Builder tAlertBuilder = new AlertDialog.Builder(activity);
        tAlertBuilder.setView(tView);
        final AlertDialog tAlertDialog = tAlertBuilder.show();

        int doIt = activity.getResources().getIdentifier("popup_numberinput_layout_doit", "id", activity.getPackageName());
        final LinearLayout llDoit = (LinearLayout) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberinput_imageview_doit", "id", activity.getPackageName());
        final ImageView ivDoit = (ImageView) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberinput_edittext", "id", activity.getPackageName());
        final EditText etValue = (EditText) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberinput_textview_doit", "id", activity.getPackageName());
        final TextView tvDoit = (TextView) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberinput_addstep", "id", activity.getPackageName());
        final ImageView ivAddStep = (ImageView) tView.findViewById(doIt);
        doIt = activity.getResources().getIdentifier("popup_numberinput_substep", "id", activity.getPackageName());
        final ImageView ivSubStep = (ImageView) tView.findViewById(doIt);

        // Both step buttons are hidden. Unlike the amount dialog, this field gets no decimal
        // filter.
        ivAddStep.setVisibility(View.GONE);
        ivSubStep.setVisibility(View.GONE);

        etValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-parses the whole field as an integer, using TcnStrToIntDef's result
                // for text it can't parse.
                actualValue[0] = TcnNumbersConversion.TcnStrToIntDef(String.valueOf(etValue.getText()));
            }
        });

        // The header shows the generated PIN in brackets, e.g. "Enter PIN [4271]", which the user
        // is meant to type back.
        tvDoit.setText(aTcnStrText + " [" + String.valueOf(actualValue[0]) + "]");
        // The watcher is already attached, so clearing the field fires it. actualValue then holds
        // whatever TcnStrToIntDef returns for empty text, not the generated PIN. Confirming with
        // nothing typed compares that value.
        etValue.setText("");
        ivDoit.setImageResource(aTcnIconReso);

        llDoit.setClickable(true);
        llDoit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //*** DO IT!!! ***
                BooleanResult = CheckPinNFC(NfcTCP, actualValue[0]);
                IntResult = actualValue[0];
                OnDoIt();
                tAlertDialog.dismiss();
            }
        });
    }

    /**
     * True only when the typed number equals the generated one. It is public, so a subclass or
     * caller can reuse the same comparison.
     */
    public boolean CheckPinNFC(int aNfcTCP, int aNfcActualTCP) {
        return aNfcActualTCP == aNfcTCP;
    }

    /**
     * Runs inside a confirm click handler, after the dialog has stored its result and before it is
     * dismissed. It is empty here; a subclass overrides it to read the result fields.
     */
    protected void OnDoIt() {

    }

    /**
     * Runs when a list row is tapped, receiving that row's 0-based index before the dialog closes.
     * It is empty here; a subclass overrides it.
     */
    protected void OnSelectIt(final int ITMP) {
    }

    /**
     * An inner (non-static) class, so each instance is tied to an enclosing TcnShowPopUp.
     */
    class TcnDecimalDigitsInputFilter implements InputFilter {

        Pattern mPattern;

        public TcnDecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // Each count minus one sets a repetition upper bound in the pattern. With the (5, 1)
            // used by the amount dialog, the bounds are 4 digits before the dot and 0 after it.
            mPattern = Pattern.compile("[0-9]{0," + (digitsBeforeZero - 1) + "}+((\\.[0-9]{0," + (digitsAfterZero - 1) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The matcher runs on dest, the field's content before this edit. When that content
            // doesn't match, returning "" drops the characters being inserted; null lets the edit
            // through unchanged.
            Matcher matcher = mPattern.matcher(dest);
            if (!matcher.matches())
                return "";
            return null;
        }
    }
}
