/*
 * Runs the welcome screen. Views are looked up from the shared activity at construction. The
 * quick-action rows and the icon open other screens, and a pie chart shows present, free and
 * optionally reserved slots. Show closes the other screens, picks which buttons, icon and chart
 * are visible for the application level and drawer state, then redraws the chart from the check-in
 * count; Hide collapses the layout. Show and Hide also turn the sync driver's buffer sending on
 * and off.
 */
package application.welcome;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import application.common.R;
import application.common.Shared;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.selectors.TcnSelectors;

public class WelcomeClass {

    public static Boolean WelcomeShow=true;
    public boolean Visible;
    /**
     * Count last drawn into the chart. It is set only after a redraw, so a repeat call with the
     * same count returns at once.
     */
    public int LastPresent=-1;
    /**
     * Used by every child of both rows. The child's "TagSelDO" selector tag chooses the check-in,
     * check-out or shopping-cart screen, and any other tag does nothing.
     */
    private View.OnClickListener WelcomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String SelectorTag = TcnSelectors.tcnGetTagSelector(Shared.mActivity,v,"TagSelDO");
            if (SelectorTag.equals("checkin")) {
                Shared.ParcareCheckInObj.Show();
            } else if (SelectorTag.equals("checkout")) {
                Shared.CheckOutObj.Show();
            } else if (SelectorTag.equals("shoppingcart")) {
                Shared.ShoppingCartObj.Show();
            }
        }
    };
    /**
     * Opens the drawer only at application level 5 and only when it is closed.
     */
    private View.OnClickListener ImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TcnApplication.ApplicationLevel==5) {
                if (!Shared.DrawerOpen) {
                    Shared.DrawerObj.Show();
                }
            }
        }
    };

    private View.OnLongClickListener ImageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Shared.AppModuleCloudObj.Show(500,false);
            return true;
        }
    };
    
    /**
     * Field initializers run before the constructor body, so the welcome layout must already be
     * set on Shared.mActivity when this class is built.
     */
    RelativeLayout LayoutMain=Shared.mActivity.findViewById(R.id.welcome_Layout_Main);
    LinearLayout LayoutButtonsBottom=Shared.mActivity.findViewById(R.id.welcome_linearLayoutSpeedButtonBottom);
    LinearLayout LayoutButtonsMiddle=Shared.mActivity.findViewById(R.id.welcome_linearLayoutSpeedButtonMiddle);
    ImageView ImageIcon=Shared.mActivity.findViewById(R.id.welcome_ImageView_Icon);
    Button ButtonGhostMode=Shared.mActivity.findViewById(R.id.welcome_Button_GhostMode);
    Button ButtonDebugMode=Shared.mActivity.findViewById(R.id.welcome_Button_DebugMode);

    PieChart mPieChart;
    PieData mPieData;
    PieDataSet mPieDataSet;
    /**
     * Set before the slot check and reset to -1 when no slots exist, so the next call with any
     * count is not skipped.
     */
    int mPresent=-1;
    /**
     * Slices in order: present, free and, when reserved slots are configured, reserved. The data
     * set holds this list, so SetPieChart edits these entries in place.
     */
    private ArrayList<Entry> mPieChartValues = new ArrayList<>();
    private ArrayList<String> mPieChartVals = new ArrayList<>();

    /**
     * Visible is still false here, so SetPieChart(100) returns at its visibility check and the
     * slices keep their -1 values until Show runs.
     */
    public WelcomeClass() {
        ImageIcon.setOnLongClickListener(ImageLongClickListener);
        ImageIcon.setOnClickListener(ImageClickListener);
        for(int i = 0; i< LayoutButtonsBottom.getChildCount(); i++){
            LayoutButtonsBottom.getChildAt(i).setOnClickListener(WelcomeClickListener);
        }
        for(int i = 0; i< LayoutButtonsMiddle.getChildCount(); i++){
            LayoutButtonsMiddle.getChildAt(i).setOnClickListener(WelcomeClickListener);
        }
        PresetPieChart();
        SetPieChart(100);
        CheckGostMode();
    }

    public void PresetPieChart() {
        //#############################
        //# Pie Chart
        //#############################

        mPieChart = (PieChart) Shared.mActivity.findViewById(R.id.welcome_chart);
        // Starting at -1 lets the first real count differ from the stored value.
        mPieChartValues.add(new Entry(-1, 0));
        mPieChartValues.add(new Entry(-1, 1));
        // ReservedSlots is read once here, so the number of slices is fixed for the life of this
        // object.
        if (Shared.TableConfInstance.GetAsInteger(0,"ReservedSlots",0)>0) {
            mPieChartValues.add(new Entry(0, 2));
        }

        mPieDataSet = new PieDataSet(mPieChartValues, "");
        mPieChartVals.add("Presenti");
        mPieChartVals.add("Liberi");
        if (Shared.TableConfInstance.GetAsInteger(0,"ReservedSlots",0)>0) {
            mPieChartVals.add("Riservati");
        }

        mPieData = new PieData(mPieChartVals, mPieDataSet);
        mPieData.setValueFormatter(new MyValueFormatter());
        mPieChart.setData(mPieData);
        mPieChart.setDescription("");
        mPieChart.setDrawHoleEnabled(true);
        mPieChart.setTransparentCircleRadius(20f);
        mPieChart.setHoleRadius(30f);
        int[] colors= new int[3];
        colors[0]=0xFF3FB1FD;
        colors[1]=0xFF9ACA3C;
        colors[2]=0xFFCCCCCC;
        mPieDataSet.setColors(colors);
        mPieData.setValueTextSize(13f);
        mPieData.setValueTextColor(Color.DKGRAY);
        mPieChart.setVisibility(View.INVISIBLE);
        mPieChart.getLegend().setEnabled(false);
    }

    /**
     * Example: AvailableSlots 50, ReservedSlots 5 and Present 20 give slices 20, 30 and 5; the
     * free slice is Available minus Present only.
     */
    public void SetPieChart(int Present) {
        if (LastPresent==Present) {return;}
        if (!Visible) {return;}
        if (Present==mPresent) {return;}
        mPresent=Present;
        int Available = Shared.TableConfInstance.GetAsInteger(0,"AvailableSlots",0);
        int Reserved = Shared.TableConfInstance.GetAsInteger(0,"ReservedSlots",0);
        if (Available==0) {
            mPieChart.setVisibility(View.INVISIBLE);
            mPresent=-1;
            return;
        }

        if (Present==mPieChartValues.get(0).getVal()) {return;}
        mPieChartValues.get(0).setVal(Present);
        mPieChartValues.get(1).setVal(Available - Present);
        if (mPieChartValues.size()>2) {
            mPieChartValues.get(2).setVal(Reserved);
        }
        // Setting the data again and invalidating makes the chart redraw the edited entries.
        mPieChart.setData(mPieData);
        mPieChart.invalidate();
        mPieChart.animateXY(1000, 1000);
        LastPresent = Present;
    }

    /**
     * Only ever sets ghost mode on, for four listed serials; any other serial leaves the flag
     * unchanged.
     */
    public void CheckGostMode() {
        String SerialNumber = Shared.mTcnApplication.GetSerialNumber();
        if (SerialNumber.equals("HA0UPXPB")) {Shared.AppModuleCloudObj.GhostMode=true;}
        else if (SerialNumber.equals("5200d0d6eacbb400")) {Shared.AppModuleCloudObj.GhostMode=true;}
        else if (SerialNumber.equals("KHGKR18A06000845")) {Shared.AppModuleCloudObj.GhostMode=true;}
        else if (SerialNumber.equals("R58M651LVJM")) {Shared.AppModuleCloudObj.GhostMode=true;}
    }


    public void Hide() {
        WelcomeShow=false;
        LayoutMain.setVisibility(View.GONE);
        Visible=false;
        // The sync driver may be null; then only the layout and flags change.
        if (Shared.mainDatabase.GetSyncDriver()!=null) {
            Shared.mainDatabase.GetSyncDriver().SyncAllowSendBuffers=false;
        }
    }

    /**
     * Visible must be set before SetPieChart, or its guard returns. The layout step runs first, so
     * an AvailableSlots of 0 can still hide a chart that step showed.
     */
    public void Show() {
        Shared.HideAll();
        WelcomeShow=true;
        LayoutMain.setVisibility(View.VISIBLE);
        EnableSpeedButtonSelezione();
        Shared.MainBottomShowStatusInfo(true);
        if (Shared.AppModuleCloudObj.GhostMode) {
            ButtonGhostMode.setVisibility(View.VISIBLE);
        } else {
            ButtonGhostMode.setVisibility(View.GONE);
        }
        ButtonDebugMode.setVisibility(View.GONE);
        Shared.WelcomeDisplay();
        Visible=true;
        SetPieChart(Shared.TableDataCheckIn.GetRecordCount());
        if (Shared.mainDatabase.GetSyncDriver()!=null) {
            Shared.mainDatabase.GetSyncDriver().SyncAllowSendBuffers=true;
        }
    }

    public void Refresh() {
        if (Visible) {
            EnableSpeedButtonSelezione();
        }
    }

    /**
     * Shows the row when any child is visible and collapses it otherwise; an empty row collapses.
     */
    private boolean CheckButtonsLayoutVisibility(LinearLayout ButtonsLayout) {
        boolean VisibleTrovato = false;
        for(int i = 0; i< ButtonsLayout.getChildCount(); i++){
            View button = ButtonsLayout.getChildAt(i);
            if (button.getVisibility()==View.VISIBLE) {
                VisibleTrovato=true;
            }
        }
        if (VisibleTrovato) {
            ButtonsLayout.setVisibility(View.VISIBLE);
        } else {
            ButtonsLayout.setVisibility(View.GONE);
        }
        return VisibleTrovato;
    }

    /**
     * At level 4 or below, all buttons get empty selectors and the icon shows. Above that, the
     * logged user's selector filters the rows, and the chart replaces the icon only when the
     * drawer is open and its logged-user test passes; otherwise "drawergroup" is also passed.
     */
    private void EnableSpeedButtonSelezione() {
        if (TcnApplication.ApplicationLevel<=4) {
            TcnSelectors.tcnShowSelectedLinearLayout(Shared.mActivity, LayoutButtonsBottom, "", "", "");
            TcnSelectors.tcnShowSelectedLinearLayout(Shared.mActivity, LayoutButtonsMiddle, "", "", "");
            ImageIcon.setVisibility(View.VISIBLE);
            mPieChart.setVisibility(View.GONE);
        } else {
            if ((Shared.DrawerOpen)&&(Shared.DrawerObj.TestDrawerLoggedUser())) {
                TcnSelectors.tcnShowSelectedLinearLayout(Shared.mActivity, LayoutButtonsBottom, TcnApplication.LoggedUser.SpeedButtonSelector, "", "");
                TcnSelectors.tcnShowSelectedLinearLayout(Shared.mActivity, LayoutButtonsMiddle, TcnApplication.LoggedUser.SpeedButtonSelector, "", "");
                ImageIcon.setVisibility(View.GONE);
                mPieChart.setVisibility(View.VISIBLE);
            } else {
                TcnSelectors.tcnShowSelectedLinearLayout(Shared.mActivity, LayoutButtonsBottom, TcnApplication.LoggedUser.SpeedButtonSelector, "drawergroup", "");
                TcnSelectors.tcnShowSelectedLinearLayout(Shared.mActivity, LayoutButtonsMiddle, TcnApplication.LoggedUser.SpeedButtonSelector, "drawergroup", "");
                ImageIcon.setVisibility(View.VISIBLE);
                mPieChart.setVisibility(View.GONE);
            }
        }
        CheckButtonsLayoutVisibility(LayoutButtonsBottom);
        CheckButtonsLayoutVisibility(LayoutButtonsMiddle);
    }

}
