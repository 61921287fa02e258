/*
 * Home screen module. The constructor finds its layout and widgets in the main activity, hides the
 * layout and attaches listeners to the speed buttons, the icon, the bottom bar and the status
 * text. Show hides the other modules and picks which speed buttons, icon or pie chart appear,
 * based on the application level and the drawer login. It then updates the chart with the check-in
 * record count. The chart shows present, free and, when configured, reserved slots from row 0 of
 * the instance data table; PresetPieChart builds its entries and SetPieChart only changes their
 * values.
 */
package application.welcome;

import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.common.MainActivity;
import application.common.R;
import application.common.Shared;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.generic.TcnApplicationModule;
import solraren.library.android.selectors.TcnSelectors;
import solraren.library.android.showPopUp.TcnShowPopUp;

public class WelcomeModuleClass extends TcnApplicationModule
{
    public static final String MODULE_WELCOME_ID = "Welcome";

    /**
     * Static, so it is shared and readable without a reference to the module; Show sets it true
     * and Hide sets it false.
     */
    public static Boolean WelcomeShow = true;

    // ==== Variables definition Section -- BEGIN ====
    public boolean mVisible;
    /**
     * mLastPresent is the count last drawn on the chart, set only after a redraw. mPresent is the
     * count last accepted and is reset to -1 when no capacity is configured. -1 in both means
     * nothing has been drawn yet.
     */
    public int mLastPresent = -1;
    private int mPresent = -1;
    private PieChart mPieChart;
    private PieData mPieData;
    private PieDataSet mPieDataSet;
    /**
     * Chart entries by x index: 0 present, 1 free, 2 reserved when that slice exists;
     * mPieChartVals holds the labels in the same order.
     */
    private ArrayList<Entry> mPieChartValues = new ArrayList<>();
    private ArrayList<String> mPieChartVals = new ArrayList<>();
    private LinearLayout mLayoutButtonsBottom;
    private LinearLayout mLayoutButtonsMiddle;
    private RelativeLayout mLayoutBottom;
    private Button mButtonGhostMode;
    private Button mButtonDebugMode;
    private TextView mTextViewStatus;
    private ImageView mImageIcon;
    // ==== Variables definition Section -- END ====

    // ==== Click Listeners Section -- BEGIN ====
    private View.OnClickListener WelcomeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag stored on the clicked view under TagSelDO chooses which module to open; a
            // tag matching none of the three cases is ignored.
            String tagSelector = TcnSelectors.tcnGetTagSelector(TcnApplication.mMainActivity, v,"TagSelDO");
            // private CHECK-IN
            if (tagSelector.equals("checkin"))
            {
                Shared.sCheckInModule.Show();
            }
            // private CHECK-OUT
            else if (tagSelector.equals("checkout"))
            {
                Shared.sCheckOutModule.Show();
            }
            // private SHOPPING CART
            else if (tagSelector.equals("shoppingcart"))
            {
                Shared.sShoppingCartModule.Show();
            }
        }
    };

    private View.OnClickListener ImageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Opens the drawer only at application level exactly 5, and only when the drawer is
            // not already open.
            if (TcnApplication.ApplicationLevel == 5)
            {
                if (!Shared.sDrawerModule.mDrawerOpen) Shared.sDrawerModule.Show();
            }
        }
    };

    private View.OnLongClickListener ImageLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View view)
        {
            // The logged user needs the deletealldata action; otherwise a short toast refuses the
            // request.
            if (Shared.sTcnApplication.TestLoggedUserInfoActions(("deletealldata")))
            {
                MainActivity.SharedObj.AskClearApplicationData();
            }
            else
            {
                Toast.makeText(TcnApplication.mMainActivity, "Operatore non abilitato!", Toast.LENGTH_SHORT).show();
            }
            // Returning true consumes the long press, so the icon's click listener does not also
            // fire.
            return true;
        }
    };

    private View.OnLongClickListener LayoutBottomLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            TcnShowPopUp SpPopUp = new TcnShowPopUp()
            {
                @Override
                protected void OnDoIt()
                {
                    // The data update runs only when the popup's BooleanResult is true.
                    if (BooleanResult)
                    {
                        MainActivity.SharedObj.UpdateApplicationData();
                    }
                }
            };
            SpPopUp.TcnYesNoShowPopUp(TcnApplication.mMainActivity, "CONFERMI AGGIORNAMENTO DATI?",
                    R.drawable.module_cloud_icon_connection);
            return true;
        }
    };

    private View.OnLongClickListener TextViewStatusLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            TcnShowPopUp SpPopUp = new TcnShowPopUp()
            {
                @Override
                protected void OnDoIt()
                {
                    if (BooleanResult)
                    {
                        // Confirming turns ghost mode off on the sync driver; nothing on this view
                        // turns it back on.
                        Shared.sClientFormioObj.mDatabaseClient.GetSyncDriver().mGhostMode = false;
                    }
                }
            };
            // The confirmation is offered only while ghost mode is on; otherwise the long press is
            // consumed with no effect.
            if(Shared.sClientFormioObj.mDatabaseClient.GetSyncDriver().mGhostMode)
            {
                SpPopUp.TcnYesNoShowPopUp(TcnApplication.mMainActivity, "CONFERMI SWITCH GHOST MODE",
                        R.drawable.module_cloud_icon_connection);
            }
            return true;
        }
    };

    // ==== Click Listeners Section -- END ====

    // ==== Constructor Section -- BEGIN ====
    public WelcomeModuleClass(ConstraintLayout constraintLayoutMain, ViewGroup viewGroup)
    {
        super(MODULE_WELCOME_ID, "", constraintLayoutMain, viewGroup);
        mLayoutMain = (RelativeLayout) TcnApplication.mMainActivity.findViewById(R.id.welcome_Layout_Main);
        mLayoutMain.setVisibility(RelativeLayout.GONE);
        mLayoutButtonsBottom = (LinearLayout) TcnApplication.mMainActivity.findViewById(R.id.welcome_linearLayoutSpeedButtonBottom);
        mLayoutButtonsMiddle = (LinearLayout) TcnApplication.mMainActivity.findViewById(R.id.welcome_linearLayoutSpeedButtonMiddle);
        mLayoutBottom = (RelativeLayout) TcnApplication.mMainActivity.findViewById(R.id.welcome_linearLayoutBottom);
        mTextViewStatus = (TextView) TcnApplication.mMainActivity.findViewById(R.id.welcome_status_textView);
        mImageIcon = (ImageView) TcnApplication.mMainActivity.findViewById(R.id.welcome_ImageView_Icon);
        mButtonGhostMode = (Button) TcnApplication.mMainActivity.findViewById(R.id.welcome_Button_GhostMode);
        mButtonDebugMode = (Button) TcnApplication.mMainActivity.findViewById(R.id.welcome_Button_DebugMode);

        mLayoutBottom.setOnLongClickListener(LayoutBottomLongClickListener);
        mTextViewStatus.setOnLongClickListener(TextViewStatusLongClickListener);

        mImageIcon.setOnLongClickListener(ImageLongClickListener);
        mImageIcon.setOnClickListener(ImageClickListener);

        // Every child of both speed-button rows shares one click listener, which dispatches on
        // each child's tag.
        for (int iLoop = 0; iLoop < mLayoutButtonsBottom.getChildCount(); iLoop++)
        {
            mLayoutButtonsBottom.getChildAt(iLoop).setOnClickListener(WelcomeClickListener);
        }

        for (int iLoop = 0; iLoop < mLayoutButtonsMiddle.getChildCount(); iLoop++)
        {
            mLayoutButtonsMiddle.getChildAt(iLoop).setOnClickListener(WelcomeClickListener);
        }
        SetPieChart(100);
    }
    // ==== Constructor Section -- END ====

    // ==== Methods Section -- BEGIN ====

    public void PresetPieChart()
    {
        // mPieChart, mPieChartValues and mPieDataSet are created here, and SetPieChart and
        // EnableSpeedButtonSelezione dereference mPieChart, so this must run before either of
        // them.
        mPieChart = (PieChart) TcnApplication.mMainActivity.findViewById(R.id.welcome_chart);
        // Presenti
        mPieChartValues.add(new Entry(-1, 0));
        // Liberi
        mPieChartValues.add(new Entry(-1, 1));
        // Riservati
        if (Shared.sTableInstanceData.GetAsInteger(0, "fReservedSlots", 0) > 0)
        {
            mPieChartValues.add(new Entry(0, 2));
        }

        mPieDataSet = new PieDataSet(mPieChartValues, "");
        // Presenti
        mPieChartVals.add("Presenti");
        // Liberi
        mPieChartVals.add("Liberi");
        // Riservati
        if (Shared.sTableInstanceData.GetAsInteger(0, "fReservedSlots", 0) > 0)
        {
            mPieChartVals.add("Riservati");
        }

        mPieData = new PieData(mPieChartVals, mPieDataSet);
        mPieData.setValueFormatter(new MyValueFormatter());
        mPieChart.setData(mPieData);
        mPieChart.setDescription("");
        mPieChart.setDrawHoleEnabled(true);
        mPieChart.setTransparentCircleRadius(20f);
        mPieChart.setHoleRadius(30f);
        // The three colours follow entry order: present, free, reserved.
        mPieDataSet.setColors(new int[] {
                Color.rgb(63,177,253),
                Color.rgb(154,202,60),
                Color.rgb(136,136,136)
        });

        mPieData.setValueTextSize(13f);
        mPieData.setValueTextColor(Color.DKGRAY);
        // The chart starts INVISIBLE with its legend off; EnableSpeedButtonSelezione decides when
        // it is shown.
        mPieChart.setVisibility(View.INVISIBLE);
        mPieChart.getLegend().setEnabled(false);
    }

    public void SetPieChart(int NumberPresent)
    {
        // Stops early when the count equals the one last drawn, when the module is hidden, or when
        // the count equals the one last accepted.
        if (mLastPresent == NumberPresent) return;
        if (!mVisible) return;
        if (NumberPresent == mPresent) return;
        mPresent = NumberPresent;
        int available_slots = Shared.sTableInstanceData.GetAsInteger(0,"fAvailableSlots", 0);
        int reserved_slots = Shared.sTableInstanceData.GetAsInteger(0, "fReservedSlots", 0);
        // With no capacity configured the chart is hidden. mPresent is reset, so a repeat call
        // with the same count will retry.
        if (available_slots == 0)
        {
            mPieChart.setVisibility(View.INVISIBLE);
            mPresent = -1;
            return;
        }
        // Example: with fAvailableSlots 50, fReservedSlots 5 and 20 present, the entries become
        // 20, 30 and 5, the last only if the reserved slice exists.
        float LastVal = NumberPresent;
        // Also stops when entry 0 already holds this count, leaving mLastPresent unchanged.
        if (LastVal == mPieChartValues.get(0).getVal()) return;
        mPieChartValues.get(0).setVal(LastVal);
        // Free is capacity minus present, and goes negative when the count exceeds
        // fAvailableSlots.
        mPieChartValues.get(1).setVal(available_slots-NumberPresent);
        if(mPieChartValues.size()>2)
        {
            mPieChartValues.get(2).setVal(reserved_slots);
        }
        // Reassigning the same data, invalidating and animating both axes over 1000 ms redraws the
        // changed values.
        mPieChart.setData(mPieData);
        mPieChart.invalidate();
        mPieChart.animateXY(1000, 1000);
        // Recorded only here, so a call stopped by any check above keeps the previous drawn count.
        mLastPresent = NumberPresent;
    }

    public void Hide()
    {
        WelcomeShow = false;
        mLayoutMain.setVisibility(RelativeLayout.GONE);
        mVisible = false;
    }

    public void Show()
    {
        MainActivity.SharedObj.HideAll();

        WelcomeShow = true;
        mLayoutMain.setVisibility(RelativeLayout.VISIBLE);
        EnableSpeedButtonSelezione();

        Shared.MainBottomShowStatusInfo(true);

        MainActivity.SharedObj.WelcomeDisplay();

        // mVisible is set before SetPieChart because that method returns at once while it is
        // false.
        mVisible = true;

        // The present count is the number of check-in records.
        SetPieChart(Shared.sTableCheckInData.GetRecordCount());

        // Clears any pending update action type each time the screen is shown.
        Shared.sUpdateActionDataType = Shared.UpdateActionDataType.uadtNone;
    }

    public void Refresh()
    {
        // Refreshes only button, icon and chart visibility, and only while the module is visible.
        if (mVisible)
        {
            EnableSpeedButtonSelezione();
        }
    }

    // returns false if no button is VISIBLE
    private boolean CheckButtonsLayoutVisibility(LinearLayout layout)
    {
        boolean Res = false;
        for (int iLoop = 0; iLoop < layout.getChildCount(); iLoop++)
        {
            // INVISIBLE and GONE children both count as not visible; a row with none visible is
            // then set GONE so it takes no space.
            if ((layout.getChildAt(iLoop).getVisibility() == View.VISIBLE)) Res = true;
        }
        layout.setVisibility(Res?LinearLayout.VISIBLE:LinearLayout.GONE);
        return Res;
    }

    private void EnableSpeedButtonSelezione()
    {
        // At level 4 or below both rows get empty selector arguments and the icon replaces the
        // chart, whatever the login state.
        if (TcnApplication.ApplicationLevel<=4)
        {
            TcnSelectors.tcnShowSelectedLinearLayout(TcnApplication.mMainActivity, mLayoutButtonsBottom, "", "", "");
            TcnSelectors.tcnShowSelectedLinearLayout(TcnApplication.mMainActivity, mLayoutButtonsMiddle, "", "", "");
            mImageIcon.setVisibility(ImageView.VISIBLE);
            mPieChart.setVisibility(View.GONE);
        }
        else
        {
            // Above level 4 the chart is shown and the icon hidden only when the drawer is open
            // and its logged-user check passes; both rows then use the user's own selector.
            if (Shared.sDrawerModule.mDrawerOpen && Shared.sDrawerModule.TestDrawerLoggedUser())
            {
                TcnSelectors.tcnShowSelectedLinearLayout(TcnApplication.mMainActivity, mLayoutButtonsBottom, TcnApplication.LoggedUser.SpeedButtonSelector, "", "");
                TcnSelectors.tcnShowSelectedLinearLayout(TcnApplication.mMainActivity, mLayoutButtonsMiddle, TcnApplication.LoggedUser.SpeedButtonSelector, "", "");
                mImageIcon.setVisibility(ImageView.GONE);
                mPieChart.setVisibility(View.VISIBLE);

            }
            else
            {
                // shows the user's speed buttons, excluding the drawer group ones
                TcnSelectors.tcnShowSelectedLinearLayout(TcnApplication.mMainActivity, mLayoutButtonsBottom, TcnApplication.LoggedUser.SpeedButtonSelector, "drawergroup", "");
                TcnSelectors.tcnShowSelectedLinearLayout(TcnApplication.mMainActivity, mLayoutButtonsMiddle, TcnApplication.LoggedUser.SpeedButtonSelector, "drawergroup", "");
                mImageIcon.setVisibility(ImageView.VISIBLE);
                mPieChart.setVisibility(View.GONE);
            }
        }
        // Runs after the selectors so that a row left with no visible buttons collapses.
        CheckButtonsLayoutVisibility(mLayoutButtonsBottom);
        CheckButtonsLayoutVisibility(mLayoutButtonsMiddle);
    }

    // ==== Methods Section -- END ====
}
